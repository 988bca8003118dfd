/*
 * Stand-in for the server API's CommandSender interface: only the members SKRtp and the stand-in server call.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
