// Stand-in for Minecraft's ResourceKey: the typed name of a registry or of a level.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
