/*
 * A Bukkit plugin that keeps two balances per player name in a store reached through RubMySQL: an
 * integer balance and a fractional ref balance. The vrubles commands handle the integer balance
 * through the static helpers, and the srubles commands handle the ref balance. onEnable sets the
 * static instance, loads settings.json, builds the store object from a name in those settings, and
 * only then registers the command methods. Every command reaches the store through
 * RubMySQL.getRubMySQL() and replies with a fresh read of the balance, formatted with a mark from
 * the settings.
 */
package ru.jalnebex.vrubles;

import commonlib.com.minnymin.command.Command;
import commonlib.com.minnymin.command.CommandArgs;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.entity.Player;

import ru.den_abr.commonlib.CommonPlugin;
import ru.jalnebex.vrubles.config.Settings;

public class VRubles extends CommonPlugin {
    /**
     * Set at the start of onEnable so other code can reach the running plugin; it is null until
     * the plugin is enabled.
     */
    public static VRubles INSTANCE;
    /**
     * Filled by loadConfig. getRublesMark, getNumFormat, getRefBalanceFormat and initMySQL all
     * read it, so they need loadConfig to have run first.
     */
    private static Settings settings;
    private static RubMySQL rubMySQL;

    @Override
    public void onEnable() {
        INSTANCE = this;

        // Must come before initMySQL, which reads mysqlInfoName from the loaded settings.
        loadConfig();

        initMySQL();

        // Registered last, so no command can run before the settings and the store are set up.
        registerCommands(this);
    }

    @Command(name = "vrubles.add", permission = "asdasd.asdas")
    public void vrublesadd(CommandArgs args) {
        args.checkArgs(2, "Дайте ник и кол-во");

        final String nick = args.getArgs(0);
        int count;
        // A non-integer amount, such as 12.5 or abc, ends the command with no reply and no change
        // to the balance.
        try { count = Integer.parseInt(args.getArgs(1)); } catch (Exception e){ return; }

        addRubles(nick, count);

        args.sendMessage("Баланс игрока " + nick + " пополнен! Теперь его баланс: " + getRublesFormat(nick));
    }

    @Command(name = "vrubles.set", permission = "asdasd.asdas")
    public void vrublesset(CommandArgs args) {
        args.checkArgs(2, "Дайте ник и кол-во");

        final String nick = args.getArgs(0);
        int count;
        try { count = Integer.parseInt(args.getArgs(1)); } catch (Exception e){ return;}

        setRubles(nick, count);
        // Only set writes a log entry in this class; add and take do not call addLog here.
        RubMySQL.getRubMySQL().addLog(nick, "set", count);

        args.sendMessage("Баланс игрока " + nick + " установлен! Теперь его баланс: " + getRublesFormat(nick));
    }

    @Command(name = "vrubles.take", permission = "asdasd.asdas")
    public void vrublestake(CommandArgs args) {
        args.checkArgs(2, "Дайте ник и кол-во");

        final String nick = args.getArgs(0);
        int count;
        try { count = Integer.parseInt(args.getArgs(1)); } catch (Exception e){ return;}

        takeRubles(nick, count);

        args.sendMessage("Баланс игрока " + nick + " убавлен! Теперь его баланс: " + getRublesFormat(nick));
    }

    @Command(name = "vrubles.get", permission = "asdasd.asdas")
    public void vrublesget(CommandArgs args) {
        args.checkArgs(1, "Дайте ник");

        final String nick = args.getArgs(0);
        // Shows the raw number and then the formatted form, for example 1500 and then 1,500
        // followed by the mark.
        args.sendMessage("Баланс игрока " + nick + ": " + getRubles(nick) + " (" + getRublesFormat(nick) + ")");
    }

    public static String getRublesMark() {
        return getSettings().rublesMark;
    }

    public void loadConfig() {
        settings = (Settings) Settings.load(this,"settings.json",Settings.class);
    }

    public static Settings getSettings() {
        return settings;
    }

    public void initMySQL() {
        rubMySQL = new RubMySQL(getSettings().mysqlInfoName);
    }

    //-----Rubles

    public static void addRubles(String name, int count) {
        RubMySQL.getRubMySQL().addRubles(name, count);
    }

    public static void addRubles(Player player, int count) {
        addRubles(player.getName(), count);
    }

    public static void takeRubles(String name, int count) {
        RubMySQL.getRubMySQL().takeRubles(name, count);
    }

    public static void takeRubles(Player player, int count) {
        takeRubles(player.getName(), count);
    }

    public static void setRubles(String name, int newBalance) {
        RubMySQL.getRubMySQL().setRubles(name, newBalance);
    }

    public static void setRubles(Player player, int newBalance) {
        setRubles(player.getName(), newBalance);
    }

    public static boolean hasRubles(String name, int count) {
        // Reads the current balance and compares inclusively: a balance of 100 with count 100
        // gives true, and count 101 gives false.
        return getRubles(name) >= count;
    }

    public static boolean hasRubles(Player player, int count) {
        return hasRubles(player.getName(), count);
    }

    public static int getRubles(String name) {
        return RubMySQL.getRubMySQL().getRubles(name);
    }

    public static int getRubles(Player player) {
        return getRubles(player.getName());
    }

    public static String getRublesFormat(String name) {
        return getNumFormat(getRubles(name));
    }

    public static String getRublesFormat(Player player) {
        return getRublesFormat(player.getName());
    }

    public static String getNumFormat(int num) {
        // Groups digits by thousands with the default locale's separator, so 1234567 gives
        // 1,234,567 in an English locale. The mark is then appended with no space.
        return new DecimalFormat("###,###").format(num) + getRublesMark();
    }

    public static String getRefBalanceFormat(float num) {
        // Allows up to two fraction digits and drops trailing zeros. For example, 1234.5f gives
        // 1,234.5 and 10.0f gives 10 in an English locale, each followed by the ref mark.
        return new DecimalFormat("###,###.##").format(num) + getSettings().getRefBalanceMark();
    }

    @Command(name = "srubles.add", permission = "asdasd.asdas")
    public void srublesadd(CommandArgs args) {
        args.checkArgs(2, "Дайте ник и кол-во");

        final String nick = args.getArgs(0);
        float count;
        // Unlike the vrubles commands, a bad amount here is reported to the sender before
        // returning.
        try { count = Float.parseFloat(args.getArgs(1)); } catch (Exception e){ args.sendMessage("Число должно быть чилом"); return; }

        RubMySQL.getRubMySQL().addRefBalance(nick, count);

        args.sendMessage("Баланс игрока " + nick + " пополнен! Теперь его баланс: " + getRefBalanceFormat(RubMySQL.getRubMySQL().getRefBalance(nick)));
    }

    @Command(name = "srubles.set", permission = "asdasd.asdas")
    public void srublesset(CommandArgs args) {
        args.checkArgs(2, "Дайте ник и кол-во");

        final String nick = args.getArgs(0);
        float count;
        try { count = Float.parseFloat(args.getArgs(1)); } catch (Exception e){ args.sendMessage("Число должно быть чилом"); return;}

        RubMySQL.getRubMySQL().setRefBalance(nick, count);

        args.sendMessage("Баланс игрока " + nick + " установлен! Теперь его баланс: " + getRefBalanceFormat(RubMySQL.getRubMySQL().getRefBalance(nick)));
    }

    @Command(name = "srubles.take", permission = "asdasd.asdas")
    public void srublestake(CommandArgs args) {
        args.checkArgs(2, "Дайте ник и кол-во");

        final String nick = args.getArgs(0);
        float count;
        try { count = Float.parseFloat(args.getArgs(1)); } catch (Exception e){ args.sendMessage("Число должно быть чилом"); return;}

        RubMySQL.getRubMySQL().takeRefBalance(nick, count);

        args.sendMessage("Баланс игрока " + nick + " убавлен! Теперь его баланс: " + getRefBalanceFormat(RubMySQL.getRubMySQL().getRefBalance(nick)));
    }

    @Command(name = "srubles.get", permission = "asdasd.asdas")
    public void srublesget(CommandArgs args) {
        args.checkArgs(1, "Дайте ник");

        final String nick = args.getArgs(0);
        // Reads the ref balance twice: once shown raw as a float, and once passed to
        // getRefBalanceFormat.
        args.sendMessage("Баланс игрока " + nick + ": "+ RubMySQL.getRubMySQL().getRefBalance(nick) +" (" +getRefBalanceFormat(RubMySQL.getRubMySQL().getRefBalance(nick))+ ")");
    }


    public static String getDateFormat(long time) {
        // Formats epoch milliseconds in the default time zone as day.month.year hours:minutes:seconds.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(time));
    }
}
