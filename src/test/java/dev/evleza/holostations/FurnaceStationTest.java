/*
 * Tests the furnace and smoker stations, running each parameterised case once per block type.
 * Blocks are placed facing a set direction through Host and filled by sneaking right-clicks. They
 * are lit by right-clicking the fuel slot while holding flint and steel, then driven by advancing
 * ticks. Each case checks some of the result preview, the slot contents, the lit flag in the block
 * data and the dropped items. A final plain test reads burn times from FuelTicks.
 */
package dev.evleza.holostations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Furnace;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The furnace and the smoker share their rules; each test runs for both. */
class FurnaceStationTest {
    private final Host host = new Host();

    private Block place(Material type) {
        // A fixed south facing keeps slot positions the same in every test that uses this helper.
        return host.place(type, BlockFace.SOUTH, 0, 64, 0);
    }

    /** A station of this type facing south, with input and fuel put in and lit by flint and steel. */
    private Block ignited(Material type, ItemStack input, ItemStack fuel) {
        Block block = place(type);
        host.put(block, 0, input);
        host.put(block, 1, fuel);
        // Lighting comes last, after both slots are filled, since the flame only takes when the
        // fuel slot already holds fuel.
        ignite(block);
        return block;
    }

    private void ignite(Block block) {
        host.hold(Material.FLINT_AND_STEEL, 1);
        // Lighting is a main-hand right-click on the fuel slot's hit box while holding flint and
        // steel.
        host.rightClick(host.part(block, EntityKind.SLOT_HIT, FurnaceStation.SLOT_FUEL));
    }

    /** Beef cooks in 200 ticks by the furnace recipe and in 100 by the smoking one. */
    private static int cookingTime(Material type) {
        return type == Material.SMOKER ? 100 : 200;
    }

    private boolean lit(Block block) {
        // Reads the lit flag from the block's Furnace data; the cast holds for both types tested
        // here.
        return ((Furnace) block.getBlockData()).isLit();
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void slotsFollowTheFacingAndABareBlockBecomesAStationOnRightClick(Material type) {
        Block block = host.place(type, BlockFace.EAST, 0, 64, 0);
        Location input = host.part(block, EntityKind.SLOT_HIT, 0).getLocation();
        Location fuel = host.part(block, EntityKind.SLOT_HIT, 1).getLocation();
        // Facing east, the fuel slot sits just outside the east face at x 1.02.
        assertEquals(1.02, fuel.getX(), 1e-6);
        // The furnace's input sits on the same face above the fuel; the smoker's input is centred
        // on top at y 65.02.
        if (type == Material.SMOKER) {
            assertEquals(65.02, input.getY(), 1e-6, "the smoker's food lies on top");
            assertEquals(0.5, input.getX(), 1e-6);
        } else {
            assertEquals(1.02, input.getX(), 1e-6);
            assertTrue(input.getY() > fuel.getY());
        }
        PlayerInteractEvent again = new PlayerInteractEvent(host.player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
        host.call(again);
        // An existing station denies both the block's use and the held item's use.
        assertEquals(Event.Result.DENY, again.useInteractedBlock());
        assertEquals(Event.Result.DENY, again.useItemInHand());

        Block bare = host.world.getBlockAt(4, 64, 0);
        // The block is set without a place event, so only the right-click below can make it a
        // station.
        bare.setType(type);
        host.call(new PlayerInteractEvent(host.player, Action.RIGHT_CLICK_BLOCK, bare, EquipmentSlot.HAND));
        host.tick(1);
        assertNotNull(host.plugin.stationManager.getByBlock(bare));
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void inputAndFuelFollowTheGridsClickRules(Material type) {
        Block block = place(type);
        host.hold(Material.BEEF, 3);
        host.rightClick(host.part(block, EntityKind.SLOT_HIT, 0));
        host.settle();
        // Two plain clicks a cooldown apart put 2 of the 3 beef in, one per click as in the
        // crafting grid.
        host.rightClick(host.part(block, EntityKind.SLOT_HIT, 0));
        assertEquals(2, host.slot(block, 0).getAmount());
        host.settle();
        host.hold(Material.COAL, 4);
        // Coal differs from the beef in the slot, so the two swap: the slot takes all 4 coal and
        // the 2 beef return to the hand.
        host.rightClick(host.part(block, EntityKind.SLOT_HIT, 0));
        assertEquals("4 x COAL", host.slot(block, 0).toString());
        assertEquals("2 x BEEF", host.hand().toString());
        host.settle();
        // A left-click drops one coal, leaving 3 in the slot.
        host.leftClick(host.part(block, EntityKind.SLOT_HIT, 0));
        assertEquals(3, host.slot(block, 0).getAmount());
        assertEquals(List.of("1 x COAL"), host.droppedItems().stream().map(ItemStack::toString).toList());
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void flintAndSteelLightsOnlyWhenTheFuelSlotHoldsFuel(Material type) {
        // Stone is not fuel, so the flint and steel takes no damage and the block stays unlit.
        Block block = ignited(type, new ItemStack(Material.BEEF, 4), new ItemStack(Material.STONE, 1));
        assertEquals(0, host.hand().getDurability());
        assertFalse(lit(block));

        // Drops the single stone, emptying the fuel slot for the coal.
        host.leftClick(host.part(block, EntityKind.SLOT_HIT, 1));
        host.settle();
        host.put(block, 1, new ItemStack(Material.COAL, 2));
        ignite(block);
        // With fuel, lighting costs one durability and pulls one of the 2 coal at once; the lit
        // flag follows a tick later.
        assertEquals(1, host.hand().getDurability());
        assertEquals(1, host.slot(block, 1).getAmount());
        host.tick(1);
        assertTrue(lit(block));
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void cooksByItsOwnRecipesSpinsAndHandsOutTheWholeBuffer(Material type) {
        int cookingTime = cookingTime(type);
        Block block = ignited(type, new ItemStack(Material.BEEF, 3), new ItemStack(Material.COAL, 1));
        // One tick before a full cooking time there is no output; on the exact tick one cooked
        // beef appears.
        host.tick(cookingTime - 1);
        assertNull(host.preview(block));
        host.tick(1);
        assertEquals("1 x COOKED_BEEF", host.preview(block).toString());
        // A second cooking time yields a second beef, leaving 1 of the 3 raw ones.
        host.tick(cookingTime);
        assertEquals("2 x COOKED_BEEF", host.preview(block).toString());
        assertEquals(1, host.slot(block, 0).getAmount());
        // After 30 more ticks the preview turns at its resting 4 degrees per tick.
        host.tick(30);
        assertEquals(4f, host.spin(block), 1e-3);
        host.leftClick(host.part(block, EntityKind.RESULT_HIT, -1));
        assertTrue(host.spin(block) > 4f, "left-click spins the result faster");

        // Right-clicking the result takes the whole buffer of 2 at once and clears the preview.
        host.rightClick(host.part(block, EntityKind.RESULT_HIT, -1));
        assertEquals(2, host.inventoryCount(Material.COOKED_BEEF));
        assertNull(host.preview(block));

        // Raw iron is a furnace recipe only.
        host.player.getInventory().setItemInMainHand(null);
        host.player.setSneaking(true);
        // Sneaking with an empty hand on the input drops the last raw beef so the raw iron goes
        // into an empty slot.
        host.rightClick(host.part(block, EntityKind.SLOT_HIT, 0));
        host.settle();
        host.put(block, 0, new ItemStack(Material.RAW_IRON, 1));
        host.tick(200);
        // String.valueOf turns a missing preview into "null", so one assert covers both types.
        assertEquals(type == Material.FURNACE ? "1 x IRON_INGOT" : "null", String.valueOf(host.preview(block)));
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void cookedOutputComesBackAfterACrashAndCanStillBeTaken(Material type) {
        Block block = ignited(type, new ItemStack(Material.BEEF, 3), new ItemStack(Material.COAL, 1));
        // Two cooking times leave 2 cooked beef in the buffer before the plug-in is stopped
        // without onDisable and a fresh one is enabled.
        host.tick(2 * cookingTime(type));
        host.crashAndEnableAgain();
        host.tick(7);
        // Seven ticks after re-enabling, the fresh instance shows the two cooked beef again.
        assertEquals("2 x COOKED_BEEF", String.valueOf(host.preview(block)));
        host.rightClick(host.part(block, EntityKind.RESULT_HIT, -1));
        assertEquals(2, host.inventoryCount(Material.COOKED_BEEF));
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void burnsThroughTheFuelStackThenGoesOutUntilLitAgain(Material type) {
        // Lighting pulls one of the 2 bamboo; within 50 ticks the second is pulled, and within 50
        // more the fire is out.
        Block block = ignited(type, new ItemStack(Material.BEEF, 64), new ItemStack(Material.BAMBOO, 2));
        assertEquals(1, host.slot(block, 1).getAmount());
        host.tick(50);
        assertTrue(host.slot(block, 1).isEmpty(), "the next piece is pulled when one burns out");
        assertTrue(lit(block));
        host.tick(50);
        assertFalse(lit(block));

        // Fresh fuel does not relight; lighting consumes the lava and leaves an empty bucket in
        // the fuel slot.
        host.put(block, 1, new ItemStack(Material.LAVA_BUCKET, 1));
        host.tick(20);
        assertFalse(lit(block), "new fuel waits for flint and steel");
        ignite(block);
        assertEquals("1 x BUCKET", host.slot(block, 1).toString());
        host.tick(1);
        assertTrue(lit(block));
    }

    @ParameterizedTest
    @EnumSource(value = Material.class, names = {"FURNACE", "SMOKER"})
    void breakingDropsSlotsAndBufferAndRemovesTheStation(Material type) {
        Block block = ignited(type, new ItemStack(Material.BEEF, 2), new ItemStack(Material.COAL, 2));
        // One cooking time cooks one of the 2 beef, and lighting pulled one of the 2 coal;
        // breaking drops all three, sorted before comparing.
        host.tick(cookingTime(type));
        host.breakBlock(block);
        assertNull(host.plugin.stationManager.getByBlock(block));
        assertEquals(List.of("1 x BEEF", "1 x COAL", "1 x COOKED_BEEF"),
                host.droppedItems().stream().map(ItemStack::toString).sorted().toList());
        assertTrue(host.world.getEntities().stream().allMatch(e -> e == host.player || e instanceof Item));
    }

    @Test
    void burnTicksComeFromTheTableExactMaterialsFirst() {
        // Burn times in ticks for single items; a material with no listed time, such as stone,
        // gives 0, as does an empty stack.
        assertEquals(20000, FuelTicks.burnTicks(new ItemStack(Material.LAVA_BUCKET)));
        assertEquals(16000, FuelTicks.burnTicks(new ItemStack(Material.COAL_BLOCK)));
        assertEquals(4000, FuelTicks.burnTicks(new ItemStack(Material.DRIED_KELP_BLOCK)));
        assertEquals(2400, FuelTicks.burnTicks(new ItemStack(Material.BLAZE_ROD)));
        assertEquals(1600, FuelTicks.burnTicks(new ItemStack(Material.CHARCOAL)));
        assertEquals(300, FuelTicks.burnTicks(new ItemStack(Material.SPRUCE_LOG)));
        assertEquals(150, FuelTicks.burnTicks(new ItemStack(Material.BIRCH_SLAB)));
        assertEquals(100, FuelTicks.burnTicks(new ItemStack(Material.OAK_BUTTON)));
        assertEquals(67, FuelTicks.burnTicks(new ItemStack(Material.RED_CARPET)));
        assertEquals(400, FuelTicks.burnTicks(new ItemStack(Material.CANDLE)));
        assertEquals(50, FuelTicks.burnTicks(new ItemStack(Material.SCAFFOLDING)));
        assertEquals(0, FuelTicks.burnTicks(new ItemStack(Material.STONE)));
        assertEquals(0, FuelTicks.burnTicks(ItemStack.empty()));
    }
}
