// Stand-in for Fabric Loader's launch: a java agent that boots the real Mixin library, adds the
// mixin configs named in every fabric.mod.json and runs each app class through Mixin.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Fabric Loader applies mixins inside its own class loader; this stub instead hooks class loading
 * through a java agent's transformer, and it leaves untouched any class from the bootstrap or
 * platform loader, any redefined class and any class under the listed package prefixes.
 */
public final class MixinAgent {
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/",
        "com/google/", "net/fabricmc/loader/", "org/slf4j/", "it/unimi/dsi/", "org/junit/",
        "org/opentest4j/", "org/apiguardian/", "org/apache/maven/"
    };

    private static boolean client;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        client = "client".equals(args);
        try {
            System.setProperty("mixin.service", AgentMixinService.class.getName());
            MixinBootstrap.init();
            AgentMixinService service = (AgentMixinService) MixinService.getService();
            for (JsonObject mod : Entrypoints.modJsons()) {
                if (mod.has("mixins")) {
                    for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                        addConfig(entry);
                    }
                }
            }
            MixinEnvironment.getDefaultEnvironment()
                    .setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            service.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
            IMixinTransformer transformer = service.transformerFactory.createTransformer();
            inst.addTransformer(new Transformer(transformer));
        } catch (Throwable t) {
            die(t);
        }
    }

    private static void addConfig(JsonElement entry) {
        String name;
        if (entry.isJsonObject()) {
            JsonObject obj = entry.getAsJsonObject();
            String env = obj.has("environment") ? obj.get("environment").getAsString() : "*";
            if (env.equals("client") && !client || env.equals("server") && client) {
                return;
            }
            name = obj.get("config").getAsString();
        } else {
            name = entry.getAsString();
        }
        Mixins.addConfiguration(name);
        // Mixin only logs some config errors (e.g. a missing "package"); make them fatal.
        for (Config config : Mixins.getConfigs()) {
            if (config.getName().equals(name)) {
                String pkg = config.getConfig().getMixinPackage();
                if (pkg == null || pkg.isEmpty()) {
                    throw new IllegalStateException("Mixin config " + name + " has no \"package\"");
                }
                return;
            }
        }
        throw new IllegalStateException("Mixin config " + name + " could not be loaded");
    }

    private static void die(Throwable t) {
        System.err.println("Mixin agent: fatal error, halting");
        t.printStackTrace();
        System.err.flush();
        Runtime.getRuntime().halt(1);
    }

    private record Transformer(IMixinTransformer mixin) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || loader == ClassLoader.getPlatformClassLoader() || className == null
                    || redefined != null || skipped(className)) {
                return null;
            }
            try {
                byte[] out = mixin.transformClassBytes(className.replace('/', '.'),
                        className.replace('/', '.'), bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                die(t);
                return null;
            }
        }

        private static boolean skipped(String className) {
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
