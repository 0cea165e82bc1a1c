// Stand-in for Minecraft's ChatFormatting (the host is not served by a registry here).
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, WHITE, GREEN, AQUA, RED, YELLOW, GOLD, BOLD;

    public boolean isFormat() {
        return this == BOLD;
    }
}
