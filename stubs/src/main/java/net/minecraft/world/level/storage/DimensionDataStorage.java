// Stand-in for Minecraft's DimensionDataStorage: saved data as JSON files under a level's data folder.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path dir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    /** The file of a type: data/<namespace>/<path>.json. */
    public Path file(SavedDataType<?> type) {
        return dir.resolve(type.id().namespace()).resolve(type.id().path() + ".json");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data != null) return data;
        Path file = file(type);
        try {
            // Minecraft reads saved data as compressed NBT and updates it through the data fixer
            // for dataFixType; this stub parses the file as JSON and never uses dataFixType.
            data = Files.exists(file)
                    ? type.codec().decode(new JsonParser().parse(Files.readString(file)))
                    : type.constructor().get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cache.put(type, data);
        return data;
    }

    public void save() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            write(type, data);
            data.setDirty(false);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(type.codec().encode((T) data)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
