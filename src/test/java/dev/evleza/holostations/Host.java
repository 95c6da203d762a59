package dev.evleza.holostations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Furnace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Plays the server's host for the tests, as the example does: the stand-in server with one world
 * and one player standing near the origin, and the plug-in loaded and enabled through plugin.yml.
 */
final class Host {
    final Server server = new Server();
    final World world;
    final Player player;
    HoloStations plugin;

    Host() {
        Bukkit.setServer(server);
        world = server.createWorld("world");
        player = world.addPlayer("Alex", new Location(world, 0.5, 64, -2.5, 0f, 0f));
        plugin = enableFreshPlugin();
    }

    HoloStations enableFreshPlugin() {
        plugin = (HoloStations) server.getPluginManager().loadPlugin();
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** The plug-in stops without its onDisable, as in a server crash, and a fresh one is enabled. */
    void crashAndEnableAgain() {
        server.getPluginManager().crashPlugin(plugin);
        enableFreshPlugin();
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** Sets the block as a placing player does, then runs the tick on which the station is made. */
    Block place(Material type, int x, int y, int z) {
        return place(type, null, x, y, z);
    }

    Block place(Material type, BlockFace facing, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        if (facing != null) {
            Furnace data = (Furnace) block.getBlockData();
            data.setFacing(facing);
            block.setBlockData(data);
        }
        call(new BlockPlaceEvent(block, player));
        tick(1);
        return block;
    }

    void breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    void hold(Material type, int amount) {
        player.getInventory().setItemInMainHand(new ItemStack(type, amount));
    }

    ItemStack hand() {
        return player.getInventory().getItemInMainHand();
    }

    /** A main-hand right-click; the station acts on the next tick. */
    void rightClick(Entity entity) {
        call(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
        tick(1);
    }

    void leftClick(Entity entity) {
        call(new EntityDamageByEntityEvent(player, entity));
        tick(1);
    }

    /** Puts the whole stack into a slot by a sneaking right-click, then waits out the cooldown. */
    void put(Block anchor, int slot, ItemStack stack) {
        player.getInventory().setItemInMainHand(stack);
        player.setSneaking(true);
        rightClick(part(anchor, EntityKind.SLOT_HIT, slot));
        player.setSneaking(false);
        settle();
    }

    /** Waits out the 5-tick cooldown that follows every change. */
    void settle() {
        tick(5);
    }

    List<Entity> parts(EntityKind kind) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (kind.name().equals(entity.getPersistentDataContainer().get(plugin.keys.entityKind,
                    PersistentDataType.STRING))) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Every entity tagged with the marker id of the live station on this block. */
    List<Entity> partsOf(Block anchor) {
        String marker = plugin.stationManager.getByBlock(anchor).getMarkerId().toString();
        return world.getEntities().stream().filter(entity -> marker.equals(
                entity.getPersistentDataContainer().get(plugin.keys.stationMarker, PersistentDataType.STRING))).toList();
    }

    /** The part of the station on this block, of this kind and slot (-1 for parts of no slot). */
    Entity part(Block anchor, EntityKind kind, int slot) {
        for (Entity entity : partsOf(anchor)) {
            Integer index = entity.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
            if (kind.name().equals(entity.getPersistentDataContainer().get(plugin.keys.entityKind,
                    PersistentDataType.STRING)) && (index == null ? -1 : index) == slot) {
                return entity;
            }
        }
        return null;
    }

    ItemStack slot(Block anchor, int slot) {
        return ((ItemDisplay) part(anchor, EntityKind.SLOT_VIS, slot)).getItemStack();
    }

    /** What the result preview above the station shows, or null while there is none. */
    ItemStack preview(Block anchor) {
        Entity visual = part(anchor, EntityKind.RESULT_VIS, -1);
        return visual == null ? null : ((ItemDisplay) visual).getItemStack();
    }

    /** Degrees the result preview turns in the next tick. */
    float spin(Block anchor) {
        Entity visual = part(anchor, EntityKind.RESULT_VIS, -1);
        float before = visual.getLocation().getYaw();
        tick(1);
        return ((before - visual.getLocation().getYaw()) % 360f + 360f) % 360f;
    }

    List<ItemStack> droppedItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Item item) {
                items.add(item.getItemStack());
            }
        }
        return items;
    }

    int inventoryCount(Material type) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            count += stack.getType() == type ? stack.getAmount() : 0;
        }
        return count;
    }
}
