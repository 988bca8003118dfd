/*
 * Stand-in for the server API's Entity interface: only the members SKRtp and the stand-in server call.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    void setFallDistance(float distance);

    boolean teleport(Location location);

    List<MetadataValue> getMetadata(String key);
}
