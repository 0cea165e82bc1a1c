// Stand-in for Minecraft's chat Component (the host is not served by a registry here).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    /** Component.literal(text). */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    String text();

    Style style();

    List<Component> siblings();

    /** The plain text of this component and its appended parts. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        for (Component c : siblings()) {
            sb.append(c.getString());
        }
        return sb.toString();
    }
}
