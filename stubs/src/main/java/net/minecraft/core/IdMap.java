// Stand-in for Minecraft's IdMap: values numbered by id.
package net.minecraft.core;

public interface IdMap<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
