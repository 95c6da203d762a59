/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;

/** Shows a text, which it keeps; its look is not kept, as for every display here. */
public final class TextDisplay extends Display {
    private Component text = Component.empty();

    public TextDisplay(World world, Location location) {
        super(world, location, EntityType.TEXT_DISPLAY);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    public void setSeeThrough(boolean seeThrough) {
    }

    public void setDefaultBackground(boolean defaultBackground) {
    }

    public void setBackgroundColor(Color color) {
    }

    public void setTextOpacity(byte opacity) {
    }
}
