package com.galnera.blockbreak.drop;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Where a break's drops end up.
 */
public enum DropMode implements StringRepresentable {
	/**
	 * Drop into the breaking player's inventory.
	 */
	INVENTORY("inventory"),

	/**
	 * Spread drops across the broken volume.
	 */
	RADIUS("radius"),

	/**
	 * Roll each broken block's drops at the position it was broken from.
	 */
	PLACE("place"),
	;

	/**
	 * The codec reads and writes the lowercase serialized names, so changing one breaks values
	 * already saved.
	 */
	public static final Codec<DropMode> CODEC = StringRepresentable.fromEnum(DropMode::values);

	private final String name;

	DropMode(String name) { this.name = name; }

	@Override
	public String getSerializedName() { return name; }
}
