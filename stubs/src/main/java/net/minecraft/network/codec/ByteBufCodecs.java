// Stand-in for Minecraft's ByteBufCodecs: registry values as var-int ids, and lists of values.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;

/**
 * Registry codecs here look the registry up once in BuiltInRegistries when the codec is made and
 * ignore the buffer's registry access, which Minecraft's codec reads on each use.
 */
public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = BuiltInRegistries.registry(key);
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                int id = buffer.readVarInt();
                T value = registry.byId(id);
                if (value == null) throw new IllegalArgumentException("Unknown registry id " + id);
                return value;
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                buffer.writeVarInt(registry.getId(value));
            }
        };
    }

    public static <B extends RegistryFriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buffer) {
                int size = buffer.readVarInt();
                List<V> values = new ArrayList<>(size);
                for (int i = 0; i < size; i++) values.add(element.decode(buffer));
                return values;
            }

            @Override
            public void encode(B buffer, List<V> values) {
                buffer.writeVarInt(values.size());
                for (V value : values) element.encode(buffer, value);
            }
        };
    }
}
