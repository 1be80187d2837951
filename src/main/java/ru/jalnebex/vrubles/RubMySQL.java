/*
 * Keeps two balances per player nick in MySQL: an integer ruble balance and a float referral
 * balance, each with get, set, add and take operations. Balance reads and writes run on the
 * calling thread and rethrow SQLException as RuntimeException. Log inserts and sendSqlAsync run on
 * a Bukkit async task and only print their errors. Take operations read the current value,
 * subtract in Java, then write the result back through the set method. The constructor publishes
 * itself in a static field that getRubMySQL returns.
 */
package ru.jalnebex.vrubles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;

import ru.jalnebex.vlib.database.AVMySQL;

public class RubMySQL extends AVMySQL {

    /**
     * Holds the most recently constructed instance; it is null until a constructor has run.
     */
    private static RubMySQL INSTANCE;

    public RubMySQL(String mysqlInfoName) {
        super(mysqlInfoName);
        INSTANCE = this;
    }

    public static RubMySQL getRubMySQL() {
        return INSTANCE;
    }

    /**
     * The nick is lowercased here and in every ruble method, so "Steve" and "steve" share one row.
     */
    public int getRubles(String name) {
        String SQL__QUERY = "SELECT balance from vrubles_balance WHERE nick=?";
        try(Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                pst.setString(1, name.toLowerCase());
                try (ResultSet rs =pst.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("balance");
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Returns 0 when no row exists; a database error is thrown instead, so takeRubles never
        // writes over a balance it could not read.
        return 0;
    }

    /**
     * Upsert: when the insert clashes with an existing unique key, such as the row for this nick,
     * only balance is overwritten with newBalance; otherwise a new row is made and id NULL lets
     * MySQL assign it.
     */
    public void setRubles(String name, int newBalance) {
        String SQL__QUERY = "INSERT INTO `vrubles_balance` (`id`, `nick`, `balance`) VALUES (NULL, ?, ?) ON DUPLICATE KEY UPDATE `balance`=?";
        try(Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                pst.setString(1, name.toLowerCase());
                pst.setInt(2, newBalance);
                pst.setInt(3, newBalance);
                pst.executeUpdate();
            }
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }
    public void addRubles(String name, int count) {
        // Adds in one statement: an existing balance of 50 with count 20 becomes 70, and a missing
        // row is created with balance 20.
        String SQL__QUERY = "INSERT INTO `vrubles_balance` (`id`, `nick`, `balance`) VALUES (NULL, ?, ?) ON DUPLICATE KEY UPDATE `balance`=`balance`+?";
        try(Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                pst.setString(1, name.toLowerCase());
                pst.setInt(2, count);
                pst.setInt(3, count);
                pst.executeUpdate();
            }
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
        // Logging happens only after the update returned; a thrown RuntimeException skips it.
        addLog(name, "+", count);
    }
    public void takeRubles(String name, int count) {
        // The subtraction happens in Java with no lower bound: balance 50 and count 20 writes 30,
        // a missing row reads as 0 and writes -20.
        setRubles(name, getRubles(name)-count);
        addLog(name, "-", count);
    }

    public void addLog(String name, String action, int count) {
        // The caller returns before the log row is written, and the time stored is epoch
        // milliseconds taken when the task runs.
        Bukkit.getScheduler().runTaskAsynchronously(VRubles.INSTANCE, () -> {
            String SQL__QUERY = "INSERT INTO `vrubles_logs` (`id`, `nick`, `action`, `count`, `time`) VALUES (NULL, ?, ?, ?, ?);";
            try(Connection con = getConnection()) {
                try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                    pst.setString(1, name.toLowerCase());
                    pst.setString(2, action);
                    pst.setInt(3, count);
                    pst.setLong(4, System.currentTimeMillis());
                    pst.executeUpdate();
                }
            } catch(SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs the given SQL text as-is, with no bound parameters, on an async task.
     */
    public void sendSqlAsync(String sql) {
        Bukkit.getScheduler().runTaskAsynchronously(VRubles.INSTANCE, () -> {
            try(Connection con = getConnection()) {
                try (PreparedStatement pst = con.prepareStatement(sql)) {
                    pst.executeUpdate();
                }
            } catch(SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same lookup as getRubles but against the referral table, returning a float and 0 for a
     * missing nick.
     */
    public float getRefBalance(String name) {
        String SQL__QUERY = "SELECT balance from vreferal_balance WHERE nick=?";
        try(Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                pst.setString(1, name.toLowerCase());
                try (ResultSet rs = pst.executeQuery()) {
                    if (rs.next()) {
                        return rs.getFloat("balance");
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    /**
     * Float counterpart of setRubles with the same upsert behaviour on vreferal_balance.
     */
    public void setRefBalance(String name, float newBalance) {
        String SQL__QUERY = "INSERT INTO `vreferal_balance` (`id`, `nick`, `balance`) VALUES (NULL, ?, ?) ON DUPLICATE KEY UPDATE `balance`=?";
        try(Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                pst.setString(1, name.toLowerCase());
                pst.setFloat(2, newBalance);
                pst.setFloat(3, newBalance);
                pst.executeUpdate();
            }
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Float counterpart of addRubles; a missing row starts at count, an existing one grows by
     * count.
     */
    public void addRefBalance(String name, float count) {
        String SQL__QUERY = "INSERT INTO `vreferal_balance` (`id`, `nick`, `balance`) VALUES (NULL, ?, ?) ON DUPLICATE KEY UPDATE `balance`=`balance`+?";
        try(Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                pst.setString(1, name.toLowerCase());
                pst.setFloat(2, count);
                pst.setFloat(3, count);
                pst.executeUpdate();
            }
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
        // The balance is read again after the add, so the message holds the new total: 10 plus 2.5
        // logs "(12.5)".
        addToActionLog(name, "balance", "Пополнение баланса ("+getRefBalance(name)+")", count);
    }
    public void takeRefBalance(String name, float count) {
        setRefBalance(name, getRefBalance(name)-count);
        // As in addRefBalance, the balance is read after the write, so the message shows the
        // remaining amount, for example 10 minus 4 logs "(6.0)".
        addToActionLog(name, "balance", "Списание с баланса ("+getRefBalance(name)+")", count);
    }


    /**
     * Unlike the ruble logs, the nick is stored exactly as passed, without lowercasing.
     */
    public void addToActionLog(String nick, String type, String action, float sum) {
        String SQL__QUERY = "INSERT INTO `vreferal_actions_log` (`id`, `nick`, `type`, `action`, `sum`, `date`) VALUES (NULL, ?, ?, ?, ?, ?);";
        // The date is formatted on the calling thread before scheduling, so it reflects when the
        // action was requested rather than when the row is inserted.
        String date = VRubles.getDateFormat(System.currentTimeMillis());
        Bukkit.getScheduler().runTaskAsynchronously(VRubles.INSTANCE, () -> {
            try(Connection con = getConnection()) {
                try (PreparedStatement pst = con.prepareStatement(SQL__QUERY)) {
                    pst.setString(1, nick);
                    pst.setString(2, type);
                    pst.setString(3, action);
                    pst.setFloat(4, sum);
                    pst.setString(5, date);
                    pst.executeUpdate();
                }
            } catch(SQLException e) {
                e.printStackTrace();
            }
        });
    }
}
