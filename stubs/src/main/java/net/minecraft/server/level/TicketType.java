// Stand-in for Minecraft's TicketType (the host is not served by a registry here).
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket. */
public record TicketType<T>(String name, Comparator<T> comparator) {

    /** create(name, comparator). */
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }
}
