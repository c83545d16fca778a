// A stand-in for the server's API: only the members that the plug-in calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
