// Stand-in for Minecraft's DataFixTypes: the stand-in applies no data fixes.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
