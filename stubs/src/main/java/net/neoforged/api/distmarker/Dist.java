// Stand-in for NeoForge's Dist (physical side).
package net.neoforged.api.distmarker;

/** The physical side a mod runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
