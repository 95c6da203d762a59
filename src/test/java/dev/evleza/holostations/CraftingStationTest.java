/*
 * Tests the crafting-table station by firing events and advancing ticks through Host, then reading
 * the tagged entities the station spawns. The cases cover making a station by placing or
 * right-clicking a table, and turning the grid to the placer's yaw. They also cover the click
 * rules for slots and the result preview, recipe matching and overflow drops, breaking, the
 * per-chunk limit, and pausing while no player is near. JUnit creates a new instance for each
 * test, so each test gets its own Host and no station carries over.
 */
package dev.evleza.holostations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CraftingStationTest {
    private final Host host = new Host();

    /**
     * Ticks once after the event so a station made by the click exists afterwards; the returned
     * event shows whether the plug-in cancelled the interaction.
     */
    private PlayerInteractEvent clickBlock(Block block, EquipmentSlot hand) {
        PlayerInteractEvent event = new PlayerInteractEvent(host.player, Action.RIGHT_CLICK_BLOCK, block, hand);
        host.call(event);
        host.tick(1);
        return event;
    }

    @Test
    void placingOrRightClickingATableMakesOneStation() {
        Block placed = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        // One slot hit box and one item visual per grid cell, nine of each, plus a single
        // direction arrow.
        assertEquals(9, host.parts(EntityKind.SLOT_HIT).size());
        assertEquals(9, host.parts(EntityKind.SLOT_VIS).size());
        assertEquals(1, host.parts(EntityKind.DIR_ARROW).size());
        // The grid is turned to the placer, who looks towards +Z: slot 0 lies at the low corner.
        Location first = host.part(placed, EntityKind.SLOT_HIT, 0).getLocation();
        // 0.3125 lies in the lowest third of the block's 0 to 1 span on both X and Z, so slot 0 is
        // the low-X, low-Z cell.
        assertEquals(0.3125, first.getX(), 1e-6);
        assertEquals(0.3125, first.getZ(), 1e-6);
        // Clicking a table that is already a station is cancelled and makes no second marker.
        assertTrue(clickBlock(placed, EquipmentSlot.HAND).isCancelled());
        assertEquals(1, host.parts(EntityKind.MARKER).size());

        Block bare = host.world.getBlockAt(3, 64, 0);
        bare.setType(Material.CRAFTING_TABLE);
        BlockPlaceEvent refused = new BlockPlaceEvent(bare, host.player);
        // Cancelled before the plug-in sees it, as another listener refusing the placement would.
        refused.setCancelled(true);
        host.call(refused);
        host.tick(1);
        assertNull(host.plugin.stationManager.getByBlock(bare), "a placement cancelled earlier makes no station");
        // Off-hand clicks are ignored: not cancelled and no station, so only the main hand
        // converts a bare table.
        assertFalse(clickBlock(bare, EquipmentSlot.OFF_HAND).isCancelled());
        assertNull(host.plugin.stationManager.getByBlock(bare));
        // A main-hand click on the bare table cancels the interaction and makes it a station,
        // bringing the marker count to two.
        assertTrue(clickBlock(bare, EquipmentSlot.HAND).isCancelled());
        assertNotNull(host.plugin.stationManager.getCraftingByBlock(bare));
        assertEquals(2, host.parts(EntityKind.MARKER).size());
    }

    @Test
    void placerYawSnapsToTheQuarterTheyLookFrom() {
        // Yaw 10 and 370 both give 180, so yaw is taken modulo 360. Each quarter starts at its
        // diagonal inclusive: [45, 135) gives -90, [135, 225) gives 0, [225, 315) gives 90 (-135
        // is 225, -46 is 314), and the rest gives 180.
        assertEquals(180f, CraftingStation.rotationFromPlayerYaw(10f));
        assertEquals(180f, CraftingStation.rotationFromPlayerYaw(370f));
        assertEquals(-90f, CraftingStation.rotationFromPlayerYaw(45f));
        assertEquals(0f, CraftingStation.rotationFromPlayerYaw(135f));
        assertEquals(0f, CraftingStation.rotationFromPlayerYaw(-135.5f), "just past the north-east diagonal is north");
        assertEquals(90f, CraftingStation.rotationFromPlayerYaw(-135f));
        assertEquals(90f, CraftingStation.rotationFromPlayerYaw(-46f));
    }

    @Test
    void rightClickPlacesTakesStacksAndSwaps() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        Entity slot = host.part(table, EntityKind.SLOT_HIT, 0);
        host.hold(Material.OAK_LOG, 5);
        // A plain right-click moves one item: 5 logs become 1 in the slot and 4 in the hand.
        host.rightClick(slot);
        assertEquals(1, host.slot(table, 0).getAmount());
        assertEquals(4, host.hand().getAmount());
        host.rightClick(slot);
        assertEquals(1, host.slot(table, 0).getAmount(), "a second click within the cooldown does nothing");
        host.settle();
        host.rightClick(slot);
        assertEquals(2, host.slot(table, 0).getAmount());
        assertEquals(3, host.hand().getAmount());
        TextDisplay label = (TextDisplay) host.part(table, EntityKind.SLOT_COUNT, 0);
        // The label shows × and the amount; the assert at 147 shows that a slot holding a single
        // stick has no label entity.
        assertEquals("×2", ((TextComponent) label.text()).content());
        host.settle();

        host.hold(Material.STICK, 1);
        host.rightClick(slot);
        assertEquals(Material.STICK, host.slot(table, 0).getType());
        // A different item swaps: both logs return to the hand and the single stick goes in;
        // compared by string form.
        assertEquals(new ItemStack(Material.OAK_LOG, 2).toString(), host.hand().toString());
        assertNull(host.part(table, EntityKind.SLOT_COUNT, 0));
        host.settle();

        host.player.getInventory().setItemInMainHand(null);
        // An empty hand takes the slot's stack back.
        host.rightClick(slot);
        assertEquals(Material.STICK, host.hand().getType());
        assertTrue(host.slot(table, 0).isEmpty());
        host.settle();

        // Host.put uses a sneaking right-click, so all 7 planks go in at once and the hand is left
        // empty.
        host.put(table, 1, new ItemStack(Material.OAK_PLANKS, 7));
        assertEquals(7, host.slot(table, 1).getAmount());
        assertTrue(host.hand().isEmpty());
        host.player.setSneaking(true);
        // Sneaking with an empty hand drops the whole stack as one item entity instead of taking
        // it.
        host.rightClick(host.part(table, EntityKind.SLOT_HIT, 1));
        assertTrue(host.slot(table, 1).isEmpty());
        assertEquals(List.of("7 x OAK_PLANKS"), host.droppedItems().stream().map(ItemStack::toString).toList());
    }

    @Test
    void leftClickDropsOneOrTheStackWhenSneaking() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        host.put(table, 2, new ItemStack(Material.STICK, 5));
        // A plain left-click drops one of the 5 sticks; sneaking drops the remaining 4 as a second
        // item entity.
        host.leftClick(host.part(table, EntityKind.SLOT_HIT, 2));
        assertEquals(4, host.slot(table, 2).getAmount());
        host.settle();
        host.player.setSneaking(true);
        host.leftClick(host.part(table, EntityKind.SLOT_HIT, 2));
        assertTrue(host.slot(table, 2).isEmpty());
        assertEquals(List.of("1 x STICK", "4 x STICK"), host.droppedItems().stream().map(ItemStack::toString).toList());
    }

    @Test
    void previewShowsMatchingRecipeAndRightClickCraftsIt() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        host.put(table, 4, new ItemStack(Material.OAK_LOG, 2));
        // Two logs in slot 4 match the planks recipe, which yields 4.
        assertEquals("4 x OAK_PLANKS", host.preview(table).toString());

        // Crafting uses one item per slot, not the whole stack: 2 logs leave 1 and 4 planks reach
        // the inventory.
        host.rightClick(host.part(table, EntityKind.RESULT_HIT, -1));
        assertEquals(4, host.inventoryCount(Material.OAK_PLANKS));
        assertEquals(1, host.slot(table, 4).getAmount());
        host.tick(2);
        assertEquals("4 x OAK_PLANKS", host.preview(table).toString(), "one log left still makes planks");

        // Two stacked planks, anywhere in the grid, make sticks; a third item breaks the recipe.
        host.leftClick(host.part(table, EntityKind.SLOT_HIT, 4));
        host.settle();
        host.put(table, 5, new ItemStack(Material.OAK_PLANKS, 1));
        host.put(table, 8, new ItemStack(Material.OAK_PLANKS, 1));
        assertEquals("4 x STICK", host.preview(table).toString());
        host.put(table, 0, new ItemStack(Material.STICK, 1));
        // Any extra item breaks the match, and both the preview and its result hit box are
        // removed.
        assertNull(host.preview(table));
        assertTrue(host.parts(EntityKind.RESULT_HIT).isEmpty());
    }

    @Test
    void craftedItemsThatDoNotFitDropAtThePlayersFeet() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        host.put(table, 0, new ItemStack(Material.OAK_LOG, 1));
        // Filling every inventory slot with full stone stacks leaves no room for the crafted
        // planks.
        for (int i = 0; i < host.player.getInventory().getSize(); i++) {
            host.player.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        }
        host.rightClick(host.part(table, EntityKind.RESULT_HIT, -1));
        assertTrue(host.slot(table, 0).isEmpty());
        assertEquals(List.of("4 x OAK_PLANKS"), host.droppedItems().stream().map(ItemStack::toString).toList());
        // The overflow drops exactly at the player's location, compared by string form.
        assertEquals(host.player.getLocation().toString(), host.world.getEntities().stream()
                .filter(org.bukkit.entity.Item.class::isInstance).findFirst().orElseThrow().getLocation().toString());
    }

    @Test
    void leftClickOnThePreviewSpinsItFaster() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        host.put(table, 0, new ItemStack(Material.OAK_LOG, 1));
        // After 40 ticks the preview turns at its resting rate of 4 degrees per tick, as Host.spin
        // measures it.
        host.tick(40);
        assertEquals(4f, host.spin(table), 1e-3);
        host.leftClick(host.part(table, EntityKind.RESULT_HIT, -1));
        assertTrue(host.spin(table) > 4f);
    }

    @Test
    void breakingTheTableDropsTheGridAndRemovesTheStation() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        host.put(table, 0, new ItemStack(Material.OAK_LOG, 3));
        host.breakBlock(table);
        assertNull(host.plugin.stationManager.getByBlock(table));
        assertEquals(List.of("3 x OAK_LOG"), host.droppedItems().stream().map(ItemStack::toString).toList());
        assertTrue(host.world.getEntities().stream().allMatch(e -> e == host.player || e instanceof org.bukkit.entity.Item));
    }

    @Test
    void seventeenthStationInAChunkIsRefused() {
        // Sixteen tables at x 0 to 15 all fall in one 16-block-wide chunk; the next one at (0, 64,
        // 6) is in the same chunk and is refused.
        for (int i = 0; i < 16; i++) {
            host.place(Material.CRAFTING_TABLE, i, 64, 4);
        }
        Block extra = host.place(Material.CRAFTING_TABLE, 0, 64, 6);
        // A refused table is turned back to air, adds no marker and sends the player a single
        // message.
        assertEquals(Material.AIR, extra.getType());
        assertEquals(16, host.parts(EntityKind.MARKER).size());
        assertEquals(1, host.player.receivedMessages().size());
        // x 16 begins the next chunk, so the limit there starts afresh.
        Block otherChunk = host.place(Material.CRAFTING_TABLE, 16, 64, 4);
        assertNotNull(host.plugin.stationManager.getByBlock(otherChunk));
    }

    @Test
    void cooldownAndPreviewWaitWhileNoPlayerIsNear() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        host.hold(Material.OAK_LOG, 1);
        host.rightClick(host.part(table, EntityKind.SLOT_HIT, 0));
        // The player moves 40 blocks away, while a spectator stands 1 block from the table but
        // does not count as near.
        host.player.teleportAsync(new Location(host.world, 0, 64, 40));
        host.world.addPlayer("Watcher", new Location(host.world, 0, 64, 1)).setGameMode(GameMode.SPECTATOR);
        host.tick(20);
        CraftingStation station = host.plugin.stationManager.getCraftingByBlock(table);
        // After 20 ticks the cooldown still reads 5 and no preview was built for the log, so both
        // wait for a nearby player.
        assertEquals(5, station.slotCooldown(0));
        assertNull(host.preview(table));

        // At 20 blocks the player counts as near again and the preview appears within two ticks.
        host.player.teleportAsync(new Location(host.world, 0, 64, 20));
        host.tick(2);
        assertEquals("4 x OAK_PLANKS", host.preview(table).toString());
    }
}
