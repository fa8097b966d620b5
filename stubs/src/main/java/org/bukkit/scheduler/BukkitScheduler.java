// Stand-in for the Paper server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's ticks, 20 a second; with one thread here, async tasks run on the tick too. */
public final class BukkitScheduler {
    private record Task(Runnable work, long due, long period) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable work) {
        runTaskTimer(plugin, work, 1, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable work, long delay) {
        runTaskTimer(plugin, work, delay, 0);
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable work, long delay) {
        runTaskTimer(plugin, work, delay, 0);
    }

    /** A period of 0 runs the task once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable work, long delay, long period) {
        // Nothing is returned here, so a task cannot be cancelled, unlike Bukkit, which returns a
        // BukkitTask.
        tasks.add(new Task(work, currentTick + Math.max(1, delay), period));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due() == currentTick) {
                tasks.remove(task);
                if (task.period() > 0) {
                    tasks.add(new Task(task.work(), currentTick + task.period(), task.period()));
                }
                task.work().run();
            }
        }
    }
}
