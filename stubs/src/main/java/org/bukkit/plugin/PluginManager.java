// Stand-in of the Paper API for the test host: the plug-ins by name and the @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler mark) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    /** Kept in priority order, LOWEST first. */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;

    /** Host side: `out` gets a line for each handler that throws. */
    public PluginManager(Consumer<String> out) {
        this.out = out;
    }

    /** The plug-in of that name, or null. */
    public Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name);
    }

    /** Host side. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /**
     * No check that the plug-in is enabled; Bukkit throws for a disabled one.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        var found = new ArrayList<Handler>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                var mark = method.getAnnotation(EventHandler.class);
                if (mark == null || method.getParameterCount() != 1) continue;
                method.setAccessible(true);
                found.add(new Handler(plugin, listener, method, mark));
            }
        }
        synchronized (handlers) {
            handlers.addAll(found);
            handlers.sort(Comparator.comparing((Handler h) -> h.mark().priority()));
        }
    }

    /** Host side: the event goes to the handlers of its type in priority order; returns it. */
    public <T> T callEvent(T event) {
        // Any object is taken and returned here, where Bukkit's callEvent takes an Event and
        // returns nothing.
        for (var h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.mark().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException failed) {
                var cause = failed instanceof InvocationTargetException t ? t.getCause() : failed;
                out.accept("could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
        return event;
    }

    /** Host side: a disabled plug-in's handlers hear nothing more. */
    public void disable(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
