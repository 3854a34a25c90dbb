// Stand-in for Fabric Loader's ModMetadata (the parts of fabric.mod.json the mod reads).
package net.fabricmc.loader.api;

/** A mod's id and version. */
public interface ModMetadata {

    Version getVersion();
}
