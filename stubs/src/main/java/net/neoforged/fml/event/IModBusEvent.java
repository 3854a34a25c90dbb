// Stand-in for FML's IModBusEvent (marker for events posted on a mod's own bus).
package net.neoforged.fml.event;

/** Marker: events implementing it may be posted on and listened to on mod buses. */
public interface IModBusEvent {
}
