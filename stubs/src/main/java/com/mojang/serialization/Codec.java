// Stand-in for datafixerupper's Codec: converts values to and from Gson JsonElements.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Decode failures are thrown as IllegalArgumentException, unlike DataFixerUpper's Codec, which
 * works over any DynamicOps and returns a DataResult.
 */
public interface Codec<A> {
    JsonElement encode(A value);

    /** Throws IllegalArgumentException when the json is malformed, of the wrong type or out of range. */
    A decode(JsonElement json);

    static <A> Codec<A> of(Function<? super A, ? extends JsonElement> encoder,
                           Function<? super JsonElement, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                try {
                    return decoder.apply(json);
                } catch (IllegalArgumentException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Cannot decode " + json + ": " + e, e);
                }
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return of(JsonPrimitive::new, json -> {
            if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("Not a number: " + json);
            }
            // A fractional number such as 2.5 is rejected here, while DataFixerUpper's int codec
            // takes Number.intValue and so truncates it to 2.
            double d = json.getAsDouble();
            if (d != Math.rint(d)) {
                throw new IllegalArgumentException("Not an integer: " + json);
            }
            if (d < min || d > max) {
                throw new IllegalArgumentException("Value " + json + " outside of range [" + min + ":" + max + "]");
            }
            return (int) d;
        });
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return of(list -> {
            JsonArray array = new JsonArray();
            for (A value : list) {
                array.add(element.encode(value));
            }
            return array;
        }, json -> {
            if (json == null || !json.isJsonArray()) {
                throw new IllegalArgumentException("Not a list: " + json);
            }
            JsonArray array = json.getAsJsonArray();
            List<A> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                try {
                    list.add(element.decode(array.get(i)));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Element " + i + ": " + e.getMessage(), e);
                }
            }
            return list;
        });
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject object) {
                JsonElement json = object.get(name);
                if (json == null || json.isJsonNull()) {
                    throw new IllegalArgumentException("No key " + name + " in " + object);
                }
                try {
                    return codec.decode(json);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Field " + name + ": " + e.getMessage(), e);
                }
            }

            @Override
            public void encode(A value, JsonObject object) {
                object.add(name, codec.encode(value));
            }
        };
    }

    /** Missing, null or undecodable gives the default. */
    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject object) {
                try {
                    return field.decode(object);
                } catch (RuntimeException e) {
                    return defaultValue;
                }
            }

            // Always writes the field, even when the value equals the default, while
            // DataFixerUpper's optional field codec leaves the field out in that case.
            @Override
            public void encode(A value, JsonObject object) {
                field.encode(value, object);
            }
        };
    }
}
