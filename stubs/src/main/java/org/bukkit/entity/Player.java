// A stand-in for the server's API: a player that keeps, and prints, what it is sent and the
// sounds it is played.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    public record PlayedSound(Sound sound, float volume, float pitch, long tick) {
    }

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Location location;
    private boolean online = true;
    private final List<String> messages = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();

    public Player(Server server, String name, UUID uniqueId, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only records the sound with the current tick and prints it, where a real server sends it
        // to the player's client.
        PlayedSound played = new PlayedSound(sound, volume, pitch, server.getCurrentTick());
        sounds.add(played);
        System.out.println("[" + name + "] hears " + played + " at " + location);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<PlayedSound> getSounds() {
        return sounds;
    }
}
