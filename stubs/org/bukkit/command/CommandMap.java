// Stand-in for the game server's command map: commands by label, and dispatch of a typed line.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> commands = new HashMap<>();

    public void register(String label, Command command) {
        commands.put(label.toLowerCase(), command);
    }

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("Unknown command: " + line);
            return false;
        }
        return true;
    }
}
