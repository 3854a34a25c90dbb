// Stand-in for NeoForge's KeyConflictContext.
package net.neoforged.neoforge.client.settings;

/** The standard key conflict contexts. */
public enum KeyConflictContext implements IKeyConflictContext {
    /**
     * Unlike NeoForge's, these constants carry no isActive or conflicts logic.
     */
    UNIVERSAL,
    GUI,
    IN_GAME
}
