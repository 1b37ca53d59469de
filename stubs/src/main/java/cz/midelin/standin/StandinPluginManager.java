// Stand-in for the Paper server: listener registry and event dispatch over @EventHandler methods.
package cz.midelin.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandinPluginManager implements PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Listener listener, Method method, Class<?> eventType, Plugin plugin) {}

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            if (m.isBridge() || m.isSynthetic() || !m.isAnnotationPresent(EventHandler.class)) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                LOG.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            // Priority and ignoreCancelled are not read, so unlike Paper, handlers run in
            // registration order whatever their priority, and they run even for events already
            // cancelled.
            handlers.add(new Handler(listener, m, m.getParameterTypes()[0], plugin));
        }
    }

    public synchronized void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    /** Handlers in registration order, over a snapshot (a handler may unregister itself). */
    @Override
    public void callEvent(Event event) {
        List<Handler> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(handlers); }
        for (Handler h : snapshot) {
            if (!h.eventType.isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
