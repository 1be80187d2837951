// Stand-in for the game server's API (not the real server): the scheduler, the command map, and a
// start that enables plugin.yml's main class and dispatches console lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final CommandMap commandMap = new CommandMap();

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static CommandMap getCommandMap() {
        return commandMap;
    }

    /** plugin.yml from the class path; its plain "key: value" lines read as properties. */
    public static Properties getDescription() {
        Properties description = new Properties();
        try (InputStream in = Bukkit.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("plugin.yml", e);
        }
        return description;
    }

    /** Creates plugin.yml's main class as the server does and enables it. */
    public static void loadPlugin() throws ReflectiveOperationException {
        ((JavaPlugin) Class.forName(getDescription().getProperty("main")).getDeclaredConstructor().newInstance()).onEnable();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        CommandSender console = new CommandSender() {
            public String getName() { return "CONSOLE"; }
            public void sendMessage(String message) { out.println(message); }
            public boolean hasPermission(String permission) { return true; }
        };
        loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) commandMap.dispatch(console, line.trim());
        }
    }
}
