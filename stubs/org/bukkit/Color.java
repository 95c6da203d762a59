/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit;

/** An ARGB colour, packed into one int. */
public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }
}
