// Stand-in server part (not the real CraftBukkit/Bukkit SimplePluginManager): a plain in-memory
// plug-in list and event bus for running the plug-in without a Minecraft server.
package org.bukkit.standin.v1_8_R3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInPluginManager implements PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    // Keyed like Bukkit's per-class HandlerLists; each list is kept sorted LOWEST -> MONITOR.
    private final Map<HandlerList, List<Registration>> handlers = new IdentityHashMap<>();

    /** Stand-in only: makes a plug-in known to getPlugin. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Unlike Bukkit's SimplePluginManager, which throws IllegalPluginAccessException when a
     * disabled plug-in registers a listener, this stub registers listeners for any plug-in. It
     * also keeps registrations in its own map and never adds them to the event's HandlerList.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Public methods (inherited ones too) plus every method the listener class declares, as Bukkit.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        // Bukkit leaves the order inside one listener unspecified; sort by name to keep runs repeatable.
        sorted.sort(Comparator.comparing(Method::toString));
        for (Method method : sorted) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                // Bukkit reports this through the plug-in's own logger, while the stub prints to
                // standard error.
                System.err.println("[SEVERE] " + plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            add(handlerListOf(eventClass), new Registration(listener, plugin, method, eventClass, eh.priority(), eh.ignoreCancelled()));
        }
    }

    private synchronized void add(HandlerList list, Registration reg) {
        List<Registration> regs = handlers.get(list);
        if (regs == null) {
            regs = new ArrayList<>();
            handlers.put(list, regs);
        }
        int at = regs.size();
        while (at > 0 && regs.get(at - 1).priority.ordinal() > reg.priority.ordinal()) at--;
        regs.add(at, reg);
    }

    /** The HandlerList of the first class, from eventClass upwards, that declares a static getHandlerList(). */
    private static HandlerList handlerListOf(Class<? extends Event> eventClass) {
        Class<?> c = eventClass;
        while (c != null && c != Event.class && Event.class.isAssignableFrom(c)) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException when no handler list is found, while the stub
        // throws IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    /**
     * Bukkit 1.8 fires synchronous events while holding the manager's lock, and it rejects
     * asynchronous events raised on the primary thread or inside that lock. The stub copies the
     * handler list under its lock, then runs the handlers unlocked on the calling thread with no
     * thread checks.
     */
    @Override
    public void callEvent(Event event) {
        List<Registration> regs;
        synchronized (this) {
            List<Registration> list = handlers.get(event.getHandlers());
            if (list == null) return;
            regs = new ArrayList<>(list);
        }
        for (Registration reg : regs) {
            // A handler registered for a subclass shares the owner's list but only sees its own events.
            if (!reg.eventClass.isInstance(event) || !reg.plugin.isEnabled()) continue;
            if (reg.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                reg.method.invoke(reg.listener, event);
            } catch (InvocationTargetException e) {
                log(event, reg, e.getCause());
            } catch (Throwable t) {
                log(event, reg, t);
            }
        }
    }

    private static void log(Event event, Registration reg, Throwable t) {
        System.err.println("[SEVERE] Could not pass event " + event.getEventName() + " to " + reg.plugin.getName());
        t.printStackTrace();
    }

    private static final class Registration {
        final Listener listener;
        final Plugin plugin;
        final Method method;
        final Class<? extends Event> eventClass;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Registration(Listener listener, Plugin plugin, Method method, Class<? extends Event> eventClass,
                EventPriority priority, boolean ignoreCancelled) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
            this.eventClass = eventClass;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
