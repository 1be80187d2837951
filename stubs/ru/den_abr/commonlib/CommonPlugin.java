// Stand-in for the plug-in library (not the real one): registers @Command methods with the server.
package ru.den_abr.commonlib;

import commonlib.com.minnymin.command.Command;
import commonlib.com.minnymin.command.CommandArgs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class CommonPlugin extends JavaPlugin {

    public void registerCommands(Object handler) {
        Map<String, Method> methods = new HashMap<>();
        for (Method method : handler.getClass().getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command != null) {
                methods.put(command.name().toLowerCase(), method);
            }
        }
        methods.keySet().stream().map(name -> name.split("\\.")[0]).distinct().forEach(label -> Bukkit.getCommandMap()
                .register(label, (sender, typed, args) -> run(handler, methods, sender, label, args)));
    }

    private static boolean run(Object handler, Map<String, Method> methods, CommandSender sender, String label, String[] args) {
        Method method = args.length > 0 ? methods.get(label + "." + args[0].toLowerCase()) : null;
        if (method != null) {
            args = Arrays.copyOfRange(args, 1, args.length);
        } else if ((method = methods.get(label)) == null) {
            return false;
        }
        String permission = method.getAnnotation(Command.class).permission();
        if (!permission.isEmpty() && !sender.hasPermission(permission)) {
            sender.sendMessage("У вас нет прав на эту команду");
            return true;
        }
        try {
            method.invoke(handler, new CommandArgs(sender, args));
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof CommandArgs.Stop)) {
                e.getCause().printStackTrace();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return true;
    }
}
