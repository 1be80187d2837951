// Stand-in for the game server's plug-in base class: named by plugin.yml, data in plugins/<name>.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final String name = Bukkit.getDescription().getProperty("name");

    public void onEnable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return new File("plugins", name);
    }
}
