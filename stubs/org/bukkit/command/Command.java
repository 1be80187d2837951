// Stand-in for the game server's command type: runs a label with its arguments, false if unknown.
package org.bukkit.command;

public interface Command {
    boolean execute(CommandSender sender, String label, String[] args);
}
