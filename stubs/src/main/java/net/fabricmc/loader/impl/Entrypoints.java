// Stand-in for Fabric Loader's entry point runner: reads every fabric.mod.json on the class
// path and calls the "main" and "client" entry points, each list at most once per JVM.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class Entrypoints {
    private static final Set<String> DONE = new HashSet<>();

    private Entrypoints() {
    }

    public static void runMain() {
        run("main", initializer -> ((ModInitializer) initializer).onInitialize());
    }

    public static void runClient() {
        run("client", initializer -> ((ClientModInitializer) initializer).onInitializeClient());
    }

    private static synchronized void run(String kind, Consumer<Object> initialize) {
        if (!DONE.add(kind)) {
            return;
        }
        for (String name : classNames(kind)) {
            initialize.accept(instantiate(name));
        }
    }

    /** Every fabric.mod.json visible to the system class loader, parsed. */
    static List<JsonObject> modJsons() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new JsonParser().parse(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /**
     * For an object entry only "value" is read and its "adapter" is ignored, while Fabric Loader
     * honours the named language adapter.
     */
    private static List<String> classNames(String kind) {
        List<String> names = new ArrayList<>();
        for (JsonObject mod : modJsons()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                names.add(entry.isJsonObject()
                        ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }

    /**
     * Only creates a new instance through the no-argument constructor, while Fabric Loader's
     * default language adapter also accepts Class::member references.
     */
    private static Object instantiate(String name) {
        try {
            return Class.forName(name, true, Entrypoints.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entry point " + name, e);
        }
    }
}
