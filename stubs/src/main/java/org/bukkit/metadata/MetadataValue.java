/*
 * Stand-in for the server API's MetadataValue interface: only the member SKRtp calls.
 */
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
