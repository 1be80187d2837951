/*
 * Integration tests that drive the plug-in through typed command lines and static calls, and then
 * check its replies and the rows in its database tables. The stub server is started once before
 * any test. Each command is dispatched through the stub command map as a sender that holds every
 * permission, and its replies are collected. Log rows are written asynchronously, so they are
 * polled until they match. Nicks differ from test to test so that tests sharing the tables do not
 * see each other's rows.
 */
package ru.jalnebex.vrubles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TimeZone;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the MariaDB of plugins/VLib/mysql.properties; empties the plug-in's tables first. */
class VRublesTest {
    private static final Path SETTINGS = Path.of("plugins", "VRubles", "settings.json");

    @BeforeAll
    static void start() throws Exception {
        // The expected texts such as "1,234,567руб." depend on the default locale's grouping
        // separator, so it is fixed here.
        Locale.setDefault(Locale.US);
        // The expected date text in formatHelpers is computed from epoch millis, so it would
        // change with the machine's time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // With no settings file, the Config stub writes the defaults during loadPlugin, which
        // startWritesSettingsOpensDatabaseAndRegistersCommands then reads back.
        Files.deleteIfExists(SETTINGS);
        Bukkit.loadPlugin();
        // Rows from earlier runs would break exact-list assertions such as the three log rows
        // polled for "vic".
        for (String table : List.of("vrubles_balance", "vrubles_logs", "vreferal_balance", "vreferal_actions_log")) {
            rows("DELETE FROM " + table);
        }
    }

    private static List<String> run(String line) {
        List<String> replies = new ArrayList<>();
        // Replies are recorded in the order they are sent. A label the map does not know adds
        // "Unknown command: ..." instead.
        Bukkit.getCommandMap().dispatch(new CommandSender() {
            public String getName() { return "tester"; }
            public void sendMessage(String message) { replies.add(message); }
            public boolean hasPermission(String permission) { return true; }
        }, line);
        return replies;
    }

    /** The rows of a query, columns joined by '|', sorted. */
    private static List<String> rows(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = RubMySQL.getRubMySQL().getConnection(); PreparedStatement pst = con.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first '?'.
            for (int i = 0; i < params.length; i++) pst.setObject(i + 1, params[i]);
            // execute gives false for statements with no result set, such as DELETE or UPDATE, and
            // the list then stays empty.
            if (pst.execute()) {
                try (ResultSet rs = pst.getResultSet()) {
                    while (rs.next()) {
                        StringJoiner row = new StringJoiner("|");
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) row.add(rs.getString(c));
                        rows.add(row.toString());
                    }
                }
            }
        }
        // Sorting lets callers compare against a fixed list whatever order the database returns.
        Collections.sort(rows);
        return rows;
    }

    /** Waits, at most 10 s, for asynchronous writes to give the expected rows. */
    private static void poll(String sql, Object param, String... expected) throws Exception {
        List<String> want = Arrays.stream(expected).sorted().toList();
        // Queries every 50 ms until the sorted rows equal the expected ones or 10 s pass. The
        // assertion below then reports the last difference.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !rows(sql, param).equals(want); ) {
            Thread.sleep(50);
        }
        assertEquals(want, rows(sql, param));
    }

    @Test
    void startWritesSettingsOpensDatabaseAndRegistersCommands() throws Exception {
        String json = Files.readString(SETTINGS);
        assertTrue(json.contains("\"mysqlInfoName\": \"db1\"") && json.contains("\"rublesMark\": \"руб.\"")
                && json.contains("\"refBalanceMark\": \"руб.\""), json);
        assertTrue(RubMySQL.getRubMySQL().getConnection().isValid(2));
        // A nick with no row reads as a balance of 0.
        assertEquals(List.of("Баланс игрока Nobody: 0 (0руб.)"), run("vrubles get Nobody"));
    }

    @Test
    void vrublesCommands() throws Exception {
        assertEquals(List.of("Баланс игрока Vic пополнен! Теперь его баланс: 10руб."), run("vrubles add Vic 10"));
        assertEquals(List.of("Баланс игрока Vic установлен! Теперь его баланс: 20руб."), run("vrubles set Vic 20"));
        assertEquals(List.of("Баланс игрока Vic убавлен! Теперь его баланс: 15руб."), run("vrubles take Vic 5"));
        assertEquals(List.of("Баланс игрока Vic: 15 (15руб.)"), run("vrubles get Vic"));
        // The row is looked up by the lowercased nick, although the command was typed as "Vic".
        assertEquals(List.of("15"), rows("SELECT balance FROM vrubles_balance WHERE nick=?", "vic"));
        // Expects one log row for each of add, set and take; the sorted list is "+|10", "-|5",
        // "set|20".
        poll("SELECT action, count FROM vrubles_logs WHERE nick=?", "vic", "+|10", "set|20", "-|5");
    }

    @Test
    void srublesCommands() throws Exception {
        assertEquals(List.of("Баланс игрока Sam установлен! Теперь его баланс: 1.5руб."), run("srubles set Sam 1.5"));
        assertEquals(List.of("Баланс игрока Sam пополнен! Теперь его баланс: 3.75руб."), run("srubles add Sam 2.25"));
        assertEquals(List.of("Баланс игрока Sam убавлен! Теперь его баланс: 3.25руб."), run("srubles take Sam 0.5"));
        assertEquals(List.of("Баланс игрока Sam: 3.25 (3.25руб.)"), run("srubles get Sam"));
        // Only add and take are expected here; srubles set leaves no row in this log. The text in
        // parentheses is the balance after the change: 1.5 + 2.25 = 3.75, then 3.75 - 0.5 = 3.25.
        poll("SELECT type, action, sum FROM vreferal_actions_log WHERE nick=?", "Sam",
                "balance|Пополнение баланса (3.75)|2.25", "balance|Списание с баланса (3.25)|0.5");
    }

    @Test
    void changedMarksShowAfterRestart() throws Exception {
        Files.writeString(SETTINGS, "{\"mysqlInfoName\": \"db1\", \"rublesMark\": \" RUB\", \"refBalanceMark\": \" REF\"}");
        try {
            // Reloading re-reads settings.json, so the new marks apply without changing any other
            // code path.
            Bukkit.loadPlugin();
            assertEquals(List.of("Баланс игрока Mark: 0 (0 RUB)"), run("vrubles get Mark"));
            // The referral balance is printed as a float, "0.0", while its formatted part shows
            // "0".
            assertEquals(List.of("Баланс игрока Mark: 0.0 (0 REF)"), run("srubles get Mark"));
        } finally {
            // Restores the default settings for the tests that run after this one.
            Files.delete(SETTINGS);
            Bukkit.loadPlugin();
        }
    }

    @Test
    void staticCallsByNickAndPlayer() {
        // Player has one abstract method in the stub, so a lambda can stand in for it.
        Player pat = () -> "Pat";
        VRubles.setRubles("Pat", 100);
        VRubles.addRubles(pat, 50);
        // Nicks of any case address one balance: 100 + 50 - 30 = 120.
        VRubles.takeRubles("PAT", 30);
        assertEquals(120, VRubles.getRubles(pat));
        VRubles.setRubles(pat, 1000);
        VRubles.addRubles("pat", 5);
        VRubles.takeRubles(pat, 500);
        // 1000 + 5 - 500 = 505.
        assertEquals(505, VRubles.getRubles("Pat"));
        // hasRubles is true when the balance equals the amount, and false one above it.
        assertTrue(VRubles.hasRubles(pat, 505) && VRubles.hasRubles("Pat", 505));
        assertFalse(VRubles.hasRubles(pat, 506) || VRubles.hasRubles("Pat", 506));
        assertEquals("505руб.", VRubles.getRublesFormat(pat));
        assertEquals("505руб.", VRubles.getRublesFormat("pat"));
    }

    @Test
    void formatHelpers() {
        assertEquals("1,234,567руб.", VRubles.getNumFormat(1234567));
        assertEquals("1,234.5руб.", VRubles.getRefBalanceFormat(1234.5f));
        assertEquals("01.02.2024 03:04:05", VRubles.getDateFormat(1706756645000L));
    }

    @Test
    void sendSqlAsyncRunsTheGivenSql() throws Exception {
        VRubles.setRubles("Async", 9);
        RubMySQL.getRubMySQL().sendSqlAsync("UPDATE vrubles_balance SET balance = -balance");
        poll("SELECT balance FROM vrubles_balance WHERE nick=?", "async", "-9");
    }

    @Test
    void missingArgumentsAndBadCountsChangeNothing() throws Exception {
        for (String command : List.of("vrubles add", "vrubles set", "vrubles take", "srubles add", "srubles set", "srubles take")) {
            // Each of these commands needs a nick and a count, so one argument gets this reply and
            // changes nothing.
            assertEquals(List.of("Дайте ник и кол-во"), run(command + " Few"));
        }
        assertEquals(List.of("Дайте ник"), run("vrubles get"));
        assertEquals(List.of("Дайте ник"), run("srubles get"));
        // A count that is not a number gets no reply from vrubles, while srubles replies with a
        // message.
        assertEquals(List.of(), run("vrubles add Few ten"));
        assertEquals(List.of("Число должно быть чилом"), run("srubles add Few ten"));
        assertEquals(List.of(), rows("SELECT nick FROM vrubles_balance WHERE nick=?", "few"));
        assertEquals(List.of(), rows("SELECT nick FROM vreferal_balance WHERE nick=?", "few"));
    }

    @Test
    void nicksOfAnyCaseShareOneRow() throws Exception {
        run("vrubles add Case 1");
        run("vrubles add CASE 2");
        run("srubles add case 0.5");
        run("srubles add cAsE 0.25");
        // The single row shows that all four spellings were stored under the lowercased nick: 1 +
        // 2 = 3 and 0.5 + 0.25 = 0.75.
        assertEquals(List.of("case|3"), rows("SELECT nick, balance FROM vrubles_balance WHERE nick LIKE ?", "case"));
        assertEquals(List.of("case|0.75"), rows("SELECT nick, balance FROM vreferal_balance WHERE nick LIKE ?", "case"));
    }

    @Test
    void takeGoesBelowZeroAndFromMissingRows() throws Exception {
        run("vrubles set Low 2");
        // take does not stop at zero: 2 - 5 = -3.
        assertEquals(List.of("Баланс игрока Low убавлен! Теперь его баланс: -3руб."), run("vrubles take Low 5"));
        // A nick with no row starts from 0, so 0 - 3 = -3.
        assertEquals(List.of("Баланс игрока Ghost убавлен! Теперь его баланс: -3руб."), run("vrubles take Ghost 3"));
        assertEquals(List.of("Баланс игрока Ghost убавлен! Теперь его баланс: -0.5руб."), run("srubles take Ghost 0.5"));
    }

    /** Makes the next take's balance read fail, as a dropped connection would. */
    private static void failNextConnection() {
        // Constructing a RubMySQL is taken here to make it the instance that getRubMySQL returns.
        // The finally block in takeKeepsTheBalanceWhenItsReadFails relies on this to restore a
        // plain one.
        new RubMySQL("db1") {
            private boolean failed;
            @Override
            public Connection getConnection() throws SQLException {
                // Only the first call fails; later calls connect normally. This way just the
                // balance read of the next take is hit.
                if (!failed) { failed = true; throw new SQLException("connection lost"); }
                return super.getConnection();
            }
        };
    }

    @Test
    void takeKeepsTheBalanceWhenItsReadFails() throws Exception {
        run("vrubles set Keep 10");
        run("srubles set Keep 5.5");
        try {
            failNextConnection();
            // When the read fails, take sends no reply and leaves the stored balance as it was
            // (10, and then 5.5 for srubles).
            assertEquals(List.of(), run("vrubles take Keep 3"));
            failNextConnection();
            assertEquals(List.of(), run("srubles take Keep 0.5"));
        } finally {
            new RubMySQL("db1");
        }
        assertEquals(List.of("10"), rows("SELECT balance FROM vrubles_balance WHERE nick=?", "keep"));
        assertEquals(List.of("5.5"), rows("SELECT balance FROM vreferal_balance WHERE nick=?", "keep"));
    }
}
