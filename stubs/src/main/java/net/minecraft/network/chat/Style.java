// Stand-in for Minecraft's chat Style (the host is not served by a registry here).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour, bold flag and hover event of a component; immutable. */
public record Style(ChatFormatting color, boolean bold, HoverEvent hoverEvent) {

    public static final Style EMPTY = new Style(null, false, null);

    public Style applyFormat(ChatFormatting f) {
        return f.isFormat() ? new Style(color, true, hoverEvent) : new Style(f, bold, hoverEvent);
    }

    /** withHoverEvent(HoverEvent). */
    public Style m_131144_(HoverEvent event) {
        return new Style(color, bold, event);
    }
}
