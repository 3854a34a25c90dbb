// Stand-in for Fabric Loader's ModContainer.
package net.fabricmc.loader.api;

/** A loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
