// Stand-in for the Paper server: not Minecraft, only a plain host that loads plug-in jars by their
// plugin.yml and drives them from typed console lines (listed in the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server implements CommandSender {
    private record Ban(String reason, Instant end) {
    }

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Ban> bans = new HashMap<>();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** In the working folder: loads plugins/*.jar, then reads console lines until "stop" or the end. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.console(line);
            } catch (Exception e) {
                server.print("[server] error: " + e);
            }
        }
        server.stop();
    }

    /** Creates and enables the plug-in that the loader's plugin.yml describes. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = loader.loadClass((String) description.get("main"))
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        plugin.init(this, (String) description.get("name"), loader, commands.keySet());
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(false);
        }
    }

    /** Carries out one console line, as listed in the README. */
    public void console(String line) throws Exception {
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.substring(words[0].length() + words[1].length() + 2) : "";
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> player.setOnline(false);
            case "op" -> ops.add(words[1]);
            case "as" -> dispatch(player, rest, false);
            case "tab" -> dispatch(player, rest, true);
            case "kill" -> {
                player.die(words.length > 2 ? players.get(words[2]) : null);
                pluginManager.callEvent(new PlayerDeathEvent(player));
            }
            case "respawn" -> {
                player.respawn();
                pluginManager.callEvent(new PlayerRespawnEvent(player));
            }
            case "give" -> player.getInventory()
                    .addItem(new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
            case "swap" -> {
                PlayerInventory inventory = player.getInventory();
                ItemStack main = inventory.getItemInMainHand();
                inventory.setItemInMainHand(inventory.getItemInOffHand());
                inventory.setItemInOffHand(main);
            }
            case "use" -> {
                boolean off = line.endsWith(" off");
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                        off ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
                pluginManager.callEvent(event);
                print("[server] " + (event.isCancelled() ? "click cancelled" : "click not cancelled"));
            }
            case "look" -> {
                PlayerInventory inventory = player.getInventory();
                print("[look] health " + player.getHealth() + " of max "
                        + player.getAttribute(Attribute.MAX_HEALTH).getValue()
                        + (player.isOnline() ? ", online" : ", offline") + (player.isDead() ? ", dead" : ", alive")
                        + "; main hand " + describe(inventory.getItemInMainHand()) + "; off hand "
                        + describe(inventory.getItemInOffHand()) + "; inventory "
                        + Arrays.stream(inventory.getStorageContents()).filter(Objects::nonNull)
                                .map(Server::describe).toList());
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    scheduler.tick();
                }
            }
            default -> dispatch(this, line, false);
        }
    }

    private void join(String name) throws Exception {
        Ban ban = bans.get(name);
        if (ban != null && ban.end().isAfter(Instant.now())) {
            print("[server] " + name + " may not join, banned until " + ban.end() + ": " + ban.reason());
            return;
        }
        Player player = players.computeIfAbsent(name, key -> new Player(this, world, key));
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Hands a command to the plug-in that declared it, or asks it for completions. */
    private void dispatch(CommandSender sender, String line, boolean complete) {
        String[] words = line.split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null && complete) {
                print("[" + words[0] + " completions] "
                        + command.getTabCompleter().onTabComplete(sender, command, words[0], args));
                return;
            } else if (command != null) {
                command.getExecutor().onCommand(sender, command, words[0], args);
                return;
            }
        }
        sender.sendMessage(Component.text("Unknown command: " + words[0]));
    }

    /** Display name or material, amount and lore. */
    static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        Component name = item.getItemMeta().displayName();
        List<Component> lore = item.getItemMeta().lore();
        return (name == null ? item.getType().name() : plain(name)) + " x" + item.getAmount()
                + (lore == null ? "" : " " + lore.stream().map(Server::plain).toList());
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public void print(String line) {
        out.println(line);
    }

    /** The server answers as the console. */
    @Override
    public void sendMessage(Component message) {
        print("[console] " + plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public void ban(String name, String reason, Instant end, String source) {
        bans.put(name, new Ban(reason, end));
        print("[server] " + name + " was banned by " + source + " until " + end + ": " + reason);
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /**
     * Names match case-sensitively here, unlike Bukkit's getPlayerExact, which ignores case.
     */
    public Player getPlayerExact(String name) {
        Player player = players.get(name);
        return player == null ? null : player.getPlayer();
    }

    /** A player who has been here before, online or not. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.get(name);
    }
}
