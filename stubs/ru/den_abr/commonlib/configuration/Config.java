// Stand-in for the settings library (not the real one): a JSON file in the plug-in's data folder
// read into the public fields of a Config subclass with Gson; a missing file is written with defaults.
package ru.den_abr.commonlib.configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.Plugin;

public abstract class Config {

    public static Config load(Plugin plugin, String fileName, Class<? extends Config> type) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Path file = plugin.getDataFolder().toPath().resolve(fileName);
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    return gson.fromJson(reader, type);
                }
            }
            Config defaults = type.getDeclaredConstructor().newInstance();
            Files.createDirectories(file.getParent());
            Files.writeString(file, gson.toJson(defaults));
            return defaults;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + file, e);
        }
    }
}
