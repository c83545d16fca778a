// A stand-in for the server: it loads one plug-in through its plugin.yml, keeps its commands, one
// online player and a scheduler, and, started from main, runs the lines typed on standard input
// between ticks, 20 ticks a second.
package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Server {

    /**
     * The console: it keeps, and prints, what it is sent.
     */
    public static class Console implements CommandSender {

        private final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message);
        }

        public List<String> getMessages() {
            return messages;
        }
    }

    private final class Task implements BukkitTask {

        private final int id = nextTaskId++;
        private final long runAt;
        private final Runnable runnable;
        private boolean cancelled;

        private Task(long runAt, Runnable runnable) {
            this.runAt = runAt;
            this.runnable = runnable;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    private final File folder;
    private final CommandMap commandMap = new CommandMap();
    private final Console console = new Console();
    private final Player player;
    private final PriorityQueue<Task> tasks =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.runAt).thenComparingInt(t -> t.id));
    private int nextTaskId = 1;
    private long currentTick;
    private JavaPlugin plugin;

    /**
     * @param folder the working folder, which holds plugins/
     */
    public Server(File folder) {
        this.folder = folder;
        // The stub has exactly one player, made here and never replaced, unlike a real server,
        // whose players come and go with their connections.
        player = new Player(this, "Steve", UUID.randomUUID(), new Location(0, 64, 0));
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml through the loader, loads the main class that it names, gives it this server,
     * a logger and its data folder plugins/&lt;name&gt;/, and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, String> description = new HashMap<>();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            // Reads plugin.yml as flat key: value lines split at the first colon, not as YAML as a
            // real server does, so quotes, lists and nested keys stay raw text.
            for (String line : new String(in.readAllBytes(), UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    description.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        String name = description.get("name");
        plugin = (JavaPlugin) Class.forName(description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), Logger.getLogger(name));
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin() {
        plugin.onDisable();
    }

    /**
     * Runs a typed line: by the player when it begins with "/", else at the console.
     */
    public boolean type(String line) {
        boolean byPlayer = line.startsWith("/");
        CommandSender sender = byPlayer ? player : console;
        boolean known = commandMap.dispatch(sender, byPlayer ? line.substring(1) : line);
        if (!known) {
            sender.sendMessage("Unknown command: " + line);
        }
        return known;
    }

    public BukkitTask runTaskLater(Runnable runnable, long delayTicks) {
        Task task = new Task(currentTick + Math.max(1, delayTicks), runnable);
        tasks.add(task);
        return task;
    }

    /**
     * Advances one tick and runs, in order, the tasks that are due and not cancelled.
     */
    public void tick() {
        // Time moves only when tick is called, by tests or by main's loop, unlike a real server,
        // which ticks on its own about 20 times a second.
        currentTick++;
        while (!tasks.isEmpty() && tasks.peek().runAt <= currentTick) {
            Task task = tasks.poll();
            if (!task.cancelled) {
                task.runnable.run();
            }
        }
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public Collection<Player> getOnlinePlayers() {
        return player.isOnline() ? List.of(player) : List.of();
    }

    public Player getPlayer() {
        return player;
    }

    public Console getConsole() {
        return console;
    }

    /**
     * Usage: java -jar server-standin-1.0.jar &lt;plug-in jar&gt;
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("."));
        URL jar = new File(args[0]).toURI().toURL();
        server.loadPlugin(new URLClassLoader(new URL[] {jar}, Server.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    server.disablePlugin();
                    return;
                }
                if (!line.isEmpty()) {
                    server.type(line);
                }
            }
            server.tick();
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }
}
