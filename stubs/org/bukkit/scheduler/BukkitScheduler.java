// Stand-in for the game server's scheduler: each async task runs on its own non-daemon thread,
// so queued tasks finish before the process ends.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        new Thread(task, plugin.getName() + " async task").start();
    }
}
