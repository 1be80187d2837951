// Stand-in for the database library (not the real one): a named connection whose JDBC url, user
// and password are read from plugins/VLib/mysql.properties as <name>.url, <name>.user, <name>.password.
package ru.jalnebex.vlib.database;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public abstract class AVMySQL {
    private final String url;
    private final String user;
    private final String password;

    public AVMySQL(String mysqlInfoName) {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("plugins", "VLib", "mysql.properties"))) {
            settings.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        url = settings.getProperty(mysqlInfoName + ".url");
        user = settings.getProperty(mysqlInfoName + ".user");
        password = settings.getProperty(mysqlInfoName + ".password");
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
