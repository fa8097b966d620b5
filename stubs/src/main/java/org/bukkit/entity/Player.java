// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player known to the server, online or not. */
public final class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final World world;
    private final String name;
    private final UUID uuid;
    private final AttributeInstance maxHealth = new AttributeInstance();
    private final PlayerInventory inventory = new PlayerInventory();
    private double health = 20;
    private boolean online;
    private boolean dead;
    private Player killer;

    public Player(Server server, World world, String name) {
        this.server = server;
        this.world = world;
        this.name = name;
        // The UUID that a server without sign-in gives this name, the same at every start.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    public void sendActionBar(Component message) {
        server.print("[" + name + " action bar] " + Server.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    /**
     * The argument is ignored, so every attribute gives this one max-health instance, unlike
     * Bukkit, which returns the matching attribute or null.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return maxHealth;
    }

    public double getHealth() {
        return health;
    }

    /**
     * No range check here, unlike Bukkit, which throws when health is below 0 or above the
     * maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    public boolean isDead() {
        return dead;
    }

    public Player getKiller() {
        return killer;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(name);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Dead at health 0, killed by the given player or by nobody (null). */
    public void die(Player killer) {
        this.killer = killer;
        health = 0;
        dead = true;
    }

    public void respawn() {
        dead = false;
        health = maxHealth.getValue();
    }

    public void ban(String reason, Duration duration, String source, boolean kick) {
        server.ban(name, reason, Instant.now().plus(duration), source);
        if (kick) {
            kick(Component.text(reason));
        }
    }

    public void kick(Component message) {
        online = false;
        server.print("[server] " + name + " was kicked: " + Server.plain(message));
    }
}
