// Stand-in for the Paper server API.
package org.bukkit;

/** The stand-in knows no coordinates, only whose feet. */
public record Location(String playerName) {
}
