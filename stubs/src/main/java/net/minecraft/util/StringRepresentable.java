// Stand-in for Minecraft's StringRepresentable: values with a saved name, and an enum codec by it.
package net.minecraft.util;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        return Codec.of(value -> new JsonPrimitive(value.getSerializedName()), json -> {
            for (E value : values.get()) {
                if (value.getSerializedName().equals(json.getAsString())) return value;
            }
            throw new IllegalArgumentException("Unknown name: " + json);
        });
    }
}
