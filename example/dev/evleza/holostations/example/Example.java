/*
 * Runs the plug-in without a real game. It builds a server with one world and a player at (0.5,
 * 64, -2.5), then loads and enables the plug-in. It fires a block-place event for a crafting table
 * and advances three ticks so the station is built. It then prints every entity carrying the
 * plug-in's kind tag, disables the plug-in and prints how many entities remain.
 */
package dev.evleza.holostations.example;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plays the host: starts the stand-in server with one world and one player, loads HoloStations
 * through plugin.yml, has the player place a crafting table and prints the station it made.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) {
        Server server = new Server();
        // Registers the server for static Bukkit lookups before the world, player or plug-in
        // exists.
        Bukkit.setServer(server);
        World world = server.createWorld("world");
        Player player = world.addPlayer("Alex", new Location(world, 0.5, 64, -2.5, 0f, 0f));
        PluginManager plugins = server.getPluginManager();
        JavaPlugin plugin = plugins.loadPlugin();
        plugins.enablePlugin(plugin);

        Block table = world.getBlockAt(0, 64, 0);
        table.setType(Material.CRAFTING_TABLE);
        plugins.callEvent(new BlockPlaceEvent(table, player));
        // The place event alone does not build the station; ticking lets its entities appear
        // before they are listed.
        server.tick(3);

        System.out.println("Station entities in " + world.getName() + ":");
        // Key namespace and name must match the tag the plug-in writes, or get returns null for
        // every entity and nothing prints.
        NamespacedKey kind = new NamespacedKey(plugin, "dc_entity_kind");
        for (Entity entity : world.getEntities()) {
            String stationPart = entity.getPersistentDataContainer().get(kind, PersistentDataType.STRING);
            // Untagged entities, such as the player, are skipped.
            if (stationPart != null) {
                System.out.println(stationPart + " " + entity.getType() + " at " + entity.getLocation());
            }
        }
        // Disabling removes the station's entities, so the count printed next should be the player
        // alone.
        plugins.disablePlugin(plugin);
        System.out.println("After disable: " + world.getEntities().size() + " entities (the player)");
    }
}
