/*
 * Stand-in for the server API's OfflinePlayer interface: only the members SKRtp and Vault's stand-in call.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
