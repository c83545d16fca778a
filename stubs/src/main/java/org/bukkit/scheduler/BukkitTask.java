// A stand-in for the server's API: only the members that the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();

    int getTaskId();
}
