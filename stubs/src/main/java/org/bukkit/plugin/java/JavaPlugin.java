// Stand-in for the Paper server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private String name;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server that loads the plug-in, with the commands its plugin.yml declares. */
    public final void init(Server server, String name, ClassLoader loader, Iterable<?> commandNames) {
        this.server = server;
        this.name = name;
        this.loader = loader;
        for (Object command : commandNames) {
            commands.put(command.toString(), new PluginCommand(command.toString()));
        }
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                server.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enabled just before onEnable, disabled just before onDisable. */
    public final void setEnabled(boolean enabled) {
        // Bukkit does nothing when the state is unchanged, but this runs onEnable or onDisable on
        // every call.
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return new File(server.getFolder(), "plugins/" + name);
    }

    public final PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder when it is not there. */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (!file.exists()) {
            try (InputStream in = loader.getResourceAsStream("config.yml")) {
                if (in == null) {
                    throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
                }
                getDataFolder().mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }

    public FileConfiguration getConfig() {
        // This returns null until reloadConfig runs, whereas Bukkit loads the config on the first
        // call; defaults from the jar's config.yml are not applied either.
        return config;
    }
}
