/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemCraftResult;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/** Static access to the one running {@link Server}, which the host sets. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipeIterator();
    }

    /** The stand-in's recipes hold in every world and for every player. */
    public static ItemCraftResult craftItemResult(ItemStack[] craftingMatrix, World world) {
        return server.craftItemResult(craftingMatrix);
    }

    public static ItemCraftResult craftItemResult(ItemStack[] craftingMatrix, World world, Player player) {
        return server.craftItemResult(craftingMatrix);
    }
}
