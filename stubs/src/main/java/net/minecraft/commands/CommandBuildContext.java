// Stand-in for Minecraft's CommandBuildContext: handed to argument types; nothing is looked up in it.
package net.minecraft.commands;

public class CommandBuildContext {
}
