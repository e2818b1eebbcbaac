// Stand-in for Minecraft's registry: values with ids and names, and a codec by name.
package net.minecraft.core;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final IdMapper<T> ids = new IdMapper<>();
    private final Map<Identifier, T> byName = new HashMap<>();
    private final Map<T, Identifier> names = new IdentityHashMap<>();

    public <V extends T> V register(Identifier name, V value) {
        ids.add(value);
        byName.put(name, value);
        names.put(value, name);
        return value;
    }

    /** -1 for a value that is not registered. */
    public int getId(T value) {
        return ids.getId(value);
    }

    public T byId(int id) {
        return ids.byId(id);
    }

    public Identifier getKey(T value) {
        return names.get(value);
    }

    /** Null for an unknown name. */
    public T getValue(Identifier name) {
        return byName.get(name);
    }

    public Codec<T> byNameCodec() {
        return Codec.of(value -> new JsonPrimitive(getKey(value).toString()), json -> {
            T value = getValue(Identifier.parse(json.getAsString()));
            if (value == null) throw new IllegalArgumentException("Unknown registry name: " + json);
            return value;
        });
    }
}
