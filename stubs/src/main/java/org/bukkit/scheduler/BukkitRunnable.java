// A stand-in for the server's API: only the members that the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public BukkitTask runTaskLater(JavaPlugin plugin, long delayTicks) {
        task = plugin.getServer().runTaskLater(this, delayTicks);
        return task;
    }

    public void cancel() {
        task.cancel();
    }

    public int getTaskId() {
        return task.getTaskId();
    }
}
