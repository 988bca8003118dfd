/*
 * Stand-in for the server API's Command class: a name and the permission that guards it.
 */
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    /** Runs the command for the sender; false when the usage should be shown. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
