// Stand-in for Minecraft's chat HoverEvent (the host is not served by a registry here).
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {

    public static final class Action {
        /** SHOW_TEXT. */
        public static final Action f_130831_ = new Action("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
