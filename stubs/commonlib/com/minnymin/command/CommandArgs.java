// Stand-in for the commands library (not the real one): a handler's sender and its arguments.
package commonlib.com.minnymin.command;

import org.bukkit.command.CommandSender;

public class CommandArgs {
    /** Ends a command whose arguments fell short; the dispatcher swallows it. */
    public static class Stop extends RuntimeException {
        public Stop() {
            super(null, null, false, false);
        }
    }

    private final CommandSender sender;
    private final String[] args;

    public CommandArgs(CommandSender sender, String[] args) {
        this.sender = sender;
        this.args = args;
    }

    public String getArgs(int index) {
        return args[index];
    }

    public void sendMessage(String message) {
        sender.sendMessage(message);
    }

    public void checkArgs(int count, String message) {
        if (args.length < count) {
            sendMessage(message);
            throw new Stop();
        }
    }
}
