/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.plugin.java;

import org.bukkit.Server;

/** Base of a plug-in's main class, which the plug-in manager creates from plugin.yml. */
public abstract class JavaPlugin {
    private Server server;
    private String name;

    /** The loader's part: hands the new plug-in its server and its name from plugin.yml. */
    public final void initialize(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return name;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
