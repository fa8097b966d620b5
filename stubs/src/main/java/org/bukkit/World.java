// Stand-in for the Paper server API.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final Server server;

    World(Server server) {
        this.server = server;
    }

    /**
     * Only prints here and returns nothing, unlike Bukkit, which spawns and returns an Item.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[world] " + Server.describe(item) + " dropped at the feet of " + location.playerName());
    }
}
