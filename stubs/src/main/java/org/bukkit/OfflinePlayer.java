// Stand-in for the Paper server API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    /** The online player, or null while offline. */
    Player getPlayer();
}
