/*
 * Runs a Lifesteal mode on a Bukkit server, where each player's heart count, two health points per
 * heart, sets their max health. Counts live in a concurrent map that is loaded from data.yml on
 * enable. Every change goes through setHearts, which clamps the value and schedules a delayed
 * asynchronous save, and disable writes the file directly. Death, respawn, join and right-click
 * events, plus the withdrawheart and heart commands, change counts and then call applyMaxHealth to
 * push the result onto the player. A one-second timer redraws the count on each online player's
 * action bar.
 */
package com.norvilor.lifesteal;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * LifestealHearts — heart-based Lifesteal.
 *
 * <p>Each player has a heart count (stored in {@code data.yml}) that sets their
 * max health at 2 HP per heart. Killing a player grants +1 heart (up to
 * {@code max-hearts}) while the victim loses 1 heart. A player who dies while at
 * {@code min-hearts} is temporarily banned.
 */
public final class LifestealHearts extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Needed both to run /heart and to get its tab suggestions.
     */
    private static final String ADMIN_PERMISSION = "lifesteal.admin";
    /**
     * Parses '&'-prefixed colour codes, so every message string here is written in that legacy
     * format.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    private static final Component MESSAGE_PREFIX =
            LEGACY.deserialize("&8[&cLifesteal&8] ");

    /**
     * Marks plugin-made Heart items in their persistent data. It is set in onEnable before events
     * are registered, because isHeartItem and createHeartItem both need it.
     */
    private NamespacedKey heartItemKey;
    private File dataFile;
    /**
     * Stored heart count per player UUID. It is a concurrent map because the asynchronous save
     * iterates it while main-thread handlers write to it.
     */
    private final Map<UUID, Integer> hearts = new ConcurrentHashMap<>();
    /**
     * True while a delayed save is pending, so bursts of changes share one write.
     */
    private final AtomicBoolean saveScheduled = new AtomicBoolean(false);

    /**
     * These four are read from config.yml by loadSettings, already clamped into a consistent
     * range.
     */
    private int startHearts;
    private int maxHearts;
    private int minHearts;
    private int banTimeHours;

    @Override
    public void onEnable() {
        // Settings load first, because loadData and initPlayer depend on startHearts and the clamp
        // bounds.
        saveDefaultConfig();
        loadSettings();

        heartItemKey = new NamespacedKey(this, "heart_item");
        dataFile = new File(getDataFolder(), "data.yml");
        loadData();

        // The plugin instance is its own listener, command executor and tab completer.
        getServer().getPluginManager().registerEvents(this, this);

        // Either command can be missing from the plugin descriptor, which gives null, and it is
        // then skipped rather than failing enable.
        PluginCommand withdraw = getCommand("withdrawheart");
        if (withdraw != null) {
            withdraw.setExecutor(this);
            withdraw.setTabCompleter(this);
        }
        PluginCommand heart = getCommand("heart");
        if (heart != null) {
            heart.setExecutor(this);
            heart.setTabCompleter(this);
        }

        // Refresh the action-bar heart count every second.
        getServer().getScheduler().runTaskTimer(this, this::refreshHeartDisplays, 20L, 20L);

        // Players already online, for example after a plugin reload, get no join event, so they
        // are set up here.
        for (Player player : getServer().getOnlinePlayers()) {
            initPlayer(player);
        }

        getLogger().info("LifestealHearts enabled (start=" + startHearts
                + ", min=" + minHearts + ", max=" + maxHearts + ", ban=" + banTimeHours + "h).");
    }

    @Override
    public void onDisable() {
        // Written synchronously here. Once the plugin is disabled, markDirty schedules nothing, so
        // this is the final save.
        saveData();
    }

    // ---------------------------------------------------------------- settings

    private void loadSettings() {
        // Re-reads config.yml from disk, so later calls pick up edited values.
        reloadConfig();
        FileConfiguration cfg = getConfig();
        // Each bound depends on the one before. For example min 0 becomes 1, max 0 then becomes 1,
        // and start 30 with max 20 becomes 20, so min <= start <= max always holds.
        this.minHearts = Math.max(1, cfg.getInt("min-hearts", 1));
        this.maxHearts = Math.max(minHearts, cfg.getInt("max-hearts", 20));
        this.startHearts = Math.max(minHearts, Math.min(maxHearts, cfg.getInt("start-hearts", 10)));
        this.banTimeHours = Math.max(1, cfg.getInt("ban-time-hours", 24));
    }

    // ------------------------------------------------------------------ data io

    private void loadData() {
        // A missing file leaves the map empty, and every player then starts at startHearts.
        if (dataFile == null || !dataFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = data.getConfigurationSection("hearts");
        if (section == null) {
            return;
        }
        // Each key under 'hearts' is a UUID string. A key that does not parse is logged and
        // skipped instead of aborting the whole load.
        for (String key : section.getKeys(false)) {
            try {
                hearts.put(UUID.fromString(key), section.getInt(key));
            } catch (IllegalArgumentException ignored) {
                getLogger().warning("Ignoring invalid UUID in data.yml: " + key);
            }
        }
    }

    /**
     * Synchronized so that a scheduled asynchronous save and the shutdown save never write the
     * file at the same time. The whole file is rebuilt from the map, not patched.
     */
    private synchronized void saveData() {
        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, Integer> entry : hearts.entrySet()) {
            data.set("hearts." + entry.getKey(), entry.getValue());
        }
        try {
            getDataFolder().mkdirs();
            data.save(dataFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save data.yml", e);
        }
    }

    /**
     * Coalesces saves. The first change arms one task 100 ticks later (five seconds at 20 ticks
     * per second), and further changes in that window are folded into it.
     */
    private void markDirty() {
        if (!isEnabled()) {
            return;
        }
        if (saveScheduled.compareAndSet(false, true)) {
            getServer().getScheduler().runTaskLaterAsynchronously(this, () -> {
                // The flag is cleared before writing, so a change made during the write schedules
                // another save instead of being lost.
                saveScheduled.set(false);
                saveData();
            }, 100L);
        }
    }

    // ----------------------------------------------------------- heart helpers

    private int clampHearts(int value) {
        // For example, with min 1 and max 20, 25 becomes 20 and 0 becomes 1.
        return Math.max(minHearts, Math.min(maxHearts, value));
    }

    private int getHearts(UUID uuid) {
        // Clamps on read, so stored counts outside new config bounds take effect without rewriting
        // the file.
        return clampHearts(hearts.getOrDefault(uuid, startHearts));
    }

    /**
     * Returns the value actually stored after clamping, which callers use in their messages.
     */
    private int setHearts(UUID uuid, int value) {
        int clamped = clampHearts(value);
        hearts.put(uuid, clamped);
        markDirty();
        return clamped;
    }

    private void initPlayer(Player player) {
        // Only a first-time player gets an entry and a save. An existing count is left as stored.
        if (hearts.putIfAbsent(player.getUniqueId(), startHearts) == null) {
            markDirty();
        }
        applyMaxHealth(player, false);
    }

    /**
     * Sets the player's max health from their heart count (2 HP per heart).
     * When {@code restore} is true the player is healed to full.
     */
    private void applyMaxHealth(Player player, boolean restore) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute == null) {
            return;
        }
        // For example, 10 hearts gives a base value of 20.0. The base is only set when it differs.
        double desired = getHearts(player.getUniqueId()) * 2.0;
        if (attribute.getBaseValue() != desired) {
            attribute.setBaseValue(desired);
        }
        // getValue includes attribute modifiers, so health is capped or restored against the
        // effective maximum, not the base.
        double max = attribute.getValue();
        if (restore && !player.isDead()) {
            player.setHealth(max);
        } else if (player.getHealth() > max) {
            player.setHealth(max);
        }
        showHeartCount(player);
    }

    /** Heals a player by the given amount without exceeding their current max health. */
    private void healBy(Player player, double amount) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute == null || player.isDead()) {
            return;
        }
        // Never heals above the effective max. A zero amount leaves health unchanged, and the
        // result is held at or above 0.
        double newHealth = Math.min(attribute.getValue(), player.getHealth() + amount);
        player.setHealth(Math.max(0.0, newHealth));
    }

    // ------------------------------------------------------------------ items

    private static Component plain(String legacy) {
        // Item names and lore render in italics by default, so italics are switched off
        // explicitly.
        return LEGACY.deserialize(legacy).decoration(TextDecoration.ITALIC, false);
    }

    private ItemStack createHeartItem(int amount) {
        ItemStack item = new ItemStack(Material.NETHER_STAR, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plain("&c&lHeart"));
        meta.lore(List.of(
                plain("&7A fragment of someone's life force."),
                Component.empty(),
                plain("&eRight Click &7to consume and gain"),
                plain("&c+1 Heart &7(2 HP)")
        ));
        // This marker, not the name or lore, is what isHeartItem checks, so renamed or ordinary
        // nether stars are not treated as hearts.
        meta.getPersistentDataContainer().set(heartItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private boolean isHeartItem(ItemStack item) {
        // The cheap material and meta checks run before reading the persistent data container.
        if (item == null || item.getType() != Material.NETHER_STAR || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer()
                .has(heartItemKey, PersistentDataType.BYTE);
    }

    // -------------------------------------------------------------- messaging

    private void send(CommandSender sender, String legacyMessage) {
        // The message body defaults to grey. Colour codes inside legacyMessage override it.
        sender.sendMessage(MESSAGE_PREFIX.append(LEGACY.deserialize("&7" + legacyMessage)));
    }

    // ---------------------------------------------------- heart count display

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Sets up first-time players and re-applies max health from the stored count on every
        // join. This is how /heart changes for offline players reach them.
        initPlayer(event.getPlayer());
    }

    // Displays the player's heart amount on the action bar for every online player.
    private void showHeartCount(Player player) {
        int count = getHearts(player.getUniqueId());
        // The number is followed by a run of spaces that shifts it within the centred action bar.
        String digits = String.valueOf(count);
        // For example, 5 hearts gives offset -48, space 96 and round((96 - 7) / 4) = 22 spaces. At
        // 10 or more the offset is fixed, so 12 gives space 182 and 42 spaces.
        int offset = count >= 10 ? -91 : -88 + 8 * count;
        int space = -2 * offset;
        int spaces = Math.round((space - digits.length() * 7) / 4f);
        Component text = Component.text()
                .append(Component.text(digits, NamedTextColor.RED, TextDecoration.BOLD))
                .append(Component.text(" ".repeat(Math.max(0, spaces))))
                .build();
        player.sendActionBar(text);
    }

    private void refreshHeartDisplays() {
        for (Player player : getServer().getOnlinePlayers()) {
            showHeartCount(player);
        }
    }

    // ---------------------------------------------------- kill / death handling

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Killing yourself does not count as a PvP kill.
        boolean pvpKill = killer != null && !killer.getUniqueId().equals(victim.getUniqueId());

        // Killer steals a heart (up to max).
        if (pvpKill) {
            int killerHearts = getHearts(killer.getUniqueId());
            // At max the killer gains nothing, but the victim still loses a heart below.
            if (killerHearts < maxHearts) {
                setHearts(killer.getUniqueId(), killerHearts + 1);
                applyMaxHealth(killer, false);
                // Heals the two HP the new heart added, so the extra heart is not empty.
                healBy(killer, 2.0);
                send(killer, "&aYou stole a heart from &f" + victim.getName()
                        + "&a! &7(" + (killerHearts + 1) + " hearts)");
            } else {
                send(killer, "&cYou killed &f" + victim.getName()
                        + "&c but you already have the maximum of " + maxHearts + " hearts.");
            }
        }

        // Victim loses a heart. At the minimum the final heart ban is applied instead.
        int victimHearts = getHearts(victim.getUniqueId());
        // Any death at the minimum bans, PvP or not. A non-PvP death above the minimum leaves the
        // count unchanged.
        if (victimHearts <= minHearts) {
            banForLastHeart(victim);
        } else if (pvpKill) {
            // The victim's max health is not lowered here. onRespawn applies it after respawn.
            setHearts(victim.getUniqueId(), victimHearts - 1);
            send(victim, "&cYou lost a heart to &f" + killer.getName()
                    + "&c! &7(" + (victimHearts - 1) + " hearts left)");
        }
    }

    private void banForLastHeart(Player player) {
        // Ban length is read when the death happens, not when the task runs.
        int hours = banTimeHours;
        Duration duration = Duration.ofHours(hours);
        String reason = "You lost your last heart! Banned for " + hours + " hour(s).";
        Component kickMessage = Component.text()
                .append(Component.text("You lost your last heart!", NamedTextColor.RED, TextDecoration.BOLD))
                .append(Component.newline())
                .append(Component.text("You are banned for " + hours + " hour(s).", NamedTextColor.GRAY))
                .build();
        // Ban, then kick if still online, two ticks after the death.
        getServer().getScheduler().runTaskLater(this, () -> {
            // The last argument is false, so ban() does not kick. The kick is sent separately with
            // the formatted message.
            player.ban(reason, duration, "LifestealHearts", false);
            if (player.isOnline()) {
                player.kick(kickMessage);
            }
        }, 2L);
    }

    // ------------------------------------------------------- respawn / health

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Apply after the respawn completes so max health is re-set at full HP.
        getServer().getScheduler().runTask(this, () -> {
            if (player.isOnline()) {
                applyMaxHealth(player, true);
            }
        });
    }

    // ---------------------------------------------------- heart item consumption

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Only right clicks with a known hand slot can consume a heart.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        EquipmentSlot hand = event.getHand();
        if (hand != EquipmentSlot.HAND && hand != EquipmentSlot.OFF_HAND) {
            return;
        }
        Player player = event.getPlayer();
        PlayerInventory inventory = player.getInventory();
        ItemStack item = hand == EquipmentSlot.HAND
                ? inventory.getItemInMainHand() : inventory.getItemInOffHand();
        if (!isHeartItem(item)) {
            return;
        }
        // Cancelled as soon as the item is a Heart, so the click's normal effect never happens,
        // even when the heart is refused below.
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        int current = getHearts(uuid);
        if (current >= maxHearts) {
            send(player, "&cYou already have the maximum of " + maxHearts + " hearts.");
            return;
        }

        // Consume one item from the hand slot.
        ItemStack remaining = null;
        // A stack of one is replaced with null, which empties the slot. A larger stack is replaced
        // with a copy holding one fewer.
        if (item.getAmount() > 1) {
            remaining = item.clone();
            remaining.setAmount(item.getAmount() - 1);
        }
        if (hand == EquipmentSlot.HAND) {
            inventory.setItemInMainHand(remaining);
        } else {
            inventory.setItemInOffHand(remaining);
        }

        int updated = setHearts(uuid, current + 1);
        applyMaxHealth(player, false);
        healBy(player, 2.0);
        send(player, "&aYou consumed a heart! &7(" + updated + " hearts)");
    }

    // --------------------------------------------------------------- commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatch uses the command's registered name, so aliases reach the same handler.
        // Returning false for anything else lets Bukkit show its usage text.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("withdrawheart")) {
            return handleWithdraw(sender);
        }
        if (name.equals("heart")) {
            return handleHeart(sender, args);
        }
        return false;
    }

    private boolean handleWithdraw(CommandSender sender) {
        // The console has no hearts or inventory.
        if (!(sender instanceof Player player)) {
            send(sender, "&cOnly players can withdraw hearts.");
            return true;
        }
        UUID uuid = player.getUniqueId();
        int current = getHearts(uuid);
        // At the minimum nothing is taken. For example, with min 1, a player at 2 can withdraw
        // down to 1.
        if (current <= minHearts) {
            send(player, "&cYou can't withdraw your last heart.");
            return true;
        }
        // The heart is removed before the item is handed out, and max health drops at once.
        int updated = setHearts(uuid, current - 1);
        applyMaxHealth(player, false);

        // addItem returns the items that did not fit. They are dropped at the player's feet, so
        // the heart is never lost.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(createHeartItem(1));
        for (ItemStack drop : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        send(player, "&aYou withdrew a heart. &7(" + updated + " hearts left)"
                + (leftover.isEmpty() ? "" : " &eYour inventory was full, so the item was dropped."));
        return true;
    }

    private boolean handleHeart(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            send(sender, "&cYou do not have permission to use this command.");
            return true;
        }
        // Exactly three arguments are required, with 'add' in any case.
        if (args.length != 3 || !args[0].equalsIgnoreCase("add")) {
            send(sender, "&cUsage: &f/heart add <Player> <Amount>");
            return true;
        }
        OfflinePlayer target = findPlayer(args[1]);
        if (target == null) {
            send(sender, "&cPlayer &f" + args[1] + "&c was not found.");
            return true;
        }
        int amount;
        try {
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            send(sender, "&c'" + args[2] + "' is not a valid number.");
            return true;
        }
        if (amount < 1) {
            send(sender, "&cAmount must be at least 1.");
            return true;
        }

        UUID uuid = target.getUniqueId();
        int current = getHearts(uuid);
        // Widened to long so a huge amount cannot overflow. For example, 18 plus 5 with max 20
        // stores 20, so actuallyAdded is 2 and the capped note is shown.
        int updated = setHearts(uuid, (int) Math.min((long) current + amount, maxHearts));
        int actuallyAdded = updated - current;

        // Offline targets only get the stored count here. Their health is updated on their next
        // join.
        Player online = target.getPlayer();
        if (online != null) {
            applyMaxHealth(online, false);
            // Heals only the hearts actually added. Zero added heals nothing.
            healBy(online, actuallyAdded * 2.0);
            send(online, "&aYou received &f" + actuallyAdded + "&a heart(s). &7(" + updated + " hearts)");
        }
        send(sender, "&aAdded &f" + actuallyAdded + "&a heart(s) to &f"
                + (target.getName() != null ? target.getName() : args[1])
                + "&a. &7(" + updated + "/" + maxHearts + " hearts)"
                + (actuallyAdded < amount ? " &e(capped at max)" : ""));
        return true;
    }

    private OfflinePlayer findPlayer(String name) {
        // An exact, case-insensitive name match among online players comes first.
        Player online = getServer().getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // Offline players are only found among the server's cached profiles.
        return getServer().getOfflinePlayerIfCached(name);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only /heart has suggestions, and only for admins. /withdrawheart takes no arguments.
        if (!command.getName().equalsIgnoreCase("heart") || !sender.hasPermission(ADMIN_PERMISSION)) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return filter(List.of("add"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            List<String> names = new ArrayList<>();
            // Only online names are suggested, though the command also accepts cached offline
            // players.
            for (Player player : getServer().getOnlinePlayers()) {
                names.add(player.getName());
            }
            return filter(names, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            return filter(List.of("1", "2", "5", "10"), args[2]);
        }
        return Collections.emptyList();
    }

    /**
     * Matches are case-insensitive prefix matches in the original order. An empty prefix returns
     * every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
