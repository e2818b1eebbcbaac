// Stand-in for Minecraft's StaticCache2D: only a parameter type of the light step here.
package net.minecraft.util;

public class StaticCache2D<T> {
}
