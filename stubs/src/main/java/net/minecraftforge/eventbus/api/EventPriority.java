// Stand-in for Forge's event bus API (the host is not served by a registry here).
package net.minecraftforge.eventbus.api;

/** Listeners run in this order, HIGHEST first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
