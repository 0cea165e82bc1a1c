// Stand-in for Forge's event bus API (the host is not served by a registry here).
package net.minecraftforge.eventbus.api;

/**
 * No cancel or result support, unlike Forge.
 */
public class Event {
}
