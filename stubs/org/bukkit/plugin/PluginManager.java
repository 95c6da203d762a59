/* Stand-in for the Paper server API and for the server's plug-in loader, written from HoloStations' calls; not the real API. */
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-ins from plugin.yml, enables and disables them, and hands events to their listeners.
 * A handler that throws stops the call, so that the host sees the failure.
 */
public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Every public method annotated with {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    /** Calls the handlers in priority order, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Handler " + handler.method() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads plugin.yml from the class path and creates a new instance of its main class. */
    public JavaPlugin loadPlugin() {
        Map<String, String> description = readDescription();
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.initialize(server, description.get("name"));
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the main class of plugin.yml", e);
        }
    }

    /** Top-level {@code key: value} lines; quotes around a value are dropped. */
    private static Map<String, String> readDescription() {
        Map<String, String> description = new HashMap<>();
        InputStream in = PluginManager.class.getClassLoader().getResourceAsStream("plugin.yml");
        if (in == null) {
            throw new IllegalStateException("No plugin.yml on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0 && !Character.isWhitespace(line.charAt(0)) && !line.startsWith("#")) {
                    description.put(line.substring(0, colon).trim(),
                            line.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", ""));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return description;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        forget(plugin);
    }

    /**
     * The host's part: the plug-in stops as in a crash. Its listeners and tasks are dropped, its
     * onDisable is not called, and the worlds keep their blocks and entities.
     */
    public void crashPlugin(JavaPlugin plugin) {
        forget(plugin);
    }

    private void forget(JavaPlugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getRegionScheduler().cancelTasks(plugin);
    }
}
