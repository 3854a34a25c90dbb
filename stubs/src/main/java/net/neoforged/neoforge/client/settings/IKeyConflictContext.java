// Stand-in for NeoForge's IKeyConflictContext.
package net.neoforged.neoforge.client.settings;

/** Where a key mapping applies (in game, in GUIs, everywhere). */
public interface IKeyConflictContext {
}
