// Stand-in for Fabric Loader's common mod entry point interface.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
