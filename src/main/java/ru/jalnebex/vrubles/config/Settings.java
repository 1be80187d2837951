/*
 * Holds the store name and the two currency marks, with defaults, loaded from settings.json by
 * VRubles.loadConfig.
 */
package ru.jalnebex.vrubles.config;

import ru.den_abr.commonlib.configuration.Config;

public class Settings extends Config {
    public String mysqlInfoName = "db1";
    public String rublesMark = "руб.";
    public String refBalanceMark = "руб.";

    public String getRefBalanceMark() {
        return refBalanceMark;
    }
}
