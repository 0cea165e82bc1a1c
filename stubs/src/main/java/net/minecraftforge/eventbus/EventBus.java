// Stand-in for Forge's event bus (the host is not served by a registry here).
package net.minecraftforge.eventbus;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Delivers each posted event to the listeners of its type (or a supertype), in priority order. */
public class EventBus implements IEventBus {

    private record Listener(Class<?> type, EventPriority priority, Consumer<Event> action) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // A method with the wrong staticness or argument count is skipped silently here. Forge
            // instead rejects a @SubscribeEvent method that does not take exactly one argument
            // with an IllegalArgumentException.
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics || m.getParameterCount() != 1) {
                continue;
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(m.getParameterTypes()[0], sub.priority(), e -> {
                try {
                    m.invoke(receiver, e);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof RuntimeException r ? r : new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("Cannot resolve the event type of " + consumer);
        }
        add(type, priority, (Consumer<Event>) consumer);
    }

    private synchronized void add(Class<?> type, EventPriority priority, Consumer<Event> action) {
        List<Listener> all = new ArrayList<>(listeners);
        all.add(new Listener(type, priority, action));
        all.sort(Comparator.comparing(Listener::priority));
        listeners.clear();
        listeners.addAll(all);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type().isInstance(event)) {
                l.action().accept(event);
            }
        }
        // This is always false here. Forge's post returns whether a cancelable event was canceled,
        // and this stub's Event has no cancel state.
        return false;
    }
}
