// Stand-in for Minecraft's Screen (the host is not served by a registry here).
package net.minecraft.client.gui.screens;

public class Screen {
}
