// Stand-in for Fabric Loader's ClientModInitializer (the "client" entrypoint type of fabric.mod.json).
package net.fabricmc.api;

/** A mod's client entrypoint; the Fabric stand-in calls it once the client exists. */
public interface ClientModInitializer {
    void onInitializeClient();
}
