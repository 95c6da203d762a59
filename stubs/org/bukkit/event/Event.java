/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners by the plug-in manager. */
public abstract class Event {
    /** Whether a part of an interaction may go ahead. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
