/*
 * Tests the grindstone station, which has two slots on top and a result preview. A field
 * initializer places the grindstone, so each test starts with a fresh Host and one station at the
 * origin. The cases cover slot layout, whole-stack clicks, the disenchanting and repair-merge
 * preview, taking the result with experience, and breaking.
 */
package dev.evleza.holostations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class GrindstoneStationTest {
    private final Host host = new Host();
    private final Block grindstone = host.place(Material.GRINDSTONE, 0, 64, 0);

    /**
     * Builds one item with the given damage and enchantments; passing true to addEnchant lifts the
     * level limits.
     */
    private static ItemStack item(Material type, int damage, Map<Enchantment, Integer> enchants) {
        ItemStack stack = new ItemStack(type);
        stack.setDurability((short) damage);
        ItemMeta meta = stack.getItemMeta();
        enchants.forEach((enchantment, level) -> meta.addEnchant(enchantment, level, true));
        stack.setItemMeta(meta);
        return stack;
    }

    @Test
    void placingOrRightClickingAGrindstoneMakesTwoSlotsOnTop() {
        // Only two slot hit boxes, unlike the table's nine.
        assertEquals(2, host.parts(EntityKind.SLOT_HIT).size());
        // Turned to the placer, who looks towards +Z: slot 0 lies towards the player.
        assertEquals(0.35, host.part(grindstone, EntityKind.SLOT_HIT, 0).getLocation().getZ(), 1e-6);
        // Slot 1 sits 0.1 above the block's top face.
        assertEquals(65.1, host.part(grindstone, EntityKind.SLOT_HIT, 1).getLocation().getY(), 1e-6);

        Block bare = host.world.getBlockAt(3, 64, 0);
        bare.setType(Material.GRINDSTONE);
        // A bare grindstone becomes a station by a main-hand right-click, as tables do.
        host.call(new PlayerInteractEvent(host.player, Action.RIGHT_CLICK_BLOCK, bare, EquipmentSlot.HAND));
        host.tick(1);
        assertNotNull(host.plugin.stationManager.getByBlock(bare));
    }

    @Test
    void rightClickMovesWholeStacksAndLeftClickDropsThem() {
        host.hold(Material.STICK, 5);
        // Unlike the crafting grid, a plain right-click moves the whole stack of 5.
        host.rightClick(host.part(grindstone, EntityKind.SLOT_HIT, 0));
        assertEquals(5, host.slot(grindstone, 0).getAmount());
        assertTrue(host.hand().isEmpty());
        host.hold(Material.COAL, 2);
        host.rightClick(host.part(grindstone, EntityKind.SLOT_HIT, 0));
        assertEquals("2 x COAL", host.hand().toString(), "nothing moves within the cooldown");
        host.settle();
        // After the cooldown the items swap: the sticks return to the hand and the 2 coal stay in
        // the slot.
        host.rightClick(host.part(grindstone, EntityKind.SLOT_HIT, 0));
        assertEquals("5 x STICK", host.hand().toString());
        assertEquals("2 x COAL", host.slot(grindstone, 0).toString());
        host.settle();
        // A plain left-click drops the whole stack, not one item.
        host.leftClick(host.part(grindstone, EntityKind.SLOT_HIT, 0));
        assertTrue(host.slot(grindstone, 0).isEmpty());
        assertEquals(List.of("2 x COAL"), host.droppedItems().stream().map(ItemStack::toString).toList());
    }

    @Test
    void previewStripsEnchantmentsButKeepsCurses() {
        // One item alone is disenchanted: non-curse enchantments go, curses stay and damage is
        // unchanged.
        host.put(grindstone, 1, item(Material.IRON_SWORD, 10, Map.of(Enchantment.SHARPNESS, 3, Enchantment.BINDING_CURSE, 1)));
        ItemStack preview = host.preview(grindstone);
        assertEquals(Map.of(Enchantment.BINDING_CURSE, 1), preview.getItemMeta().getEnchants());
        assertEquals(10, preview.getDurability());
    }

    @Test
    void previewMergesTwoOfOneMaterialWithRepairBonusCappedAtFull() {
        // Two iron swords with 50 and 100 durability left merge; the 5% bonus of 12.5 counts as
        // 12, and only curses from either item survive.
        host.put(grindstone, 0, item(Material.IRON_SWORD, 200, Map.of(Enchantment.UNBREAKING, 2, Enchantment.VANISHING_CURSE, 1)));
        host.put(grindstone, 1, item(Material.IRON_SWORD, 150, Map.of(Enchantment.MENDING, 1)));
        ItemStack merged = host.preview(grindstone);
        assertEquals(88, merged.getDurability(), "50 + 100 + 5% of 250 = 162 of 250 left");
        assertEquals(Map.of(Enchantment.VANISHING_CURSE, 1), merged.getItemMeta().getEnchants());

        host.leftClick(host.part(grindstone, EntityKind.SLOT_HIT, 1));
        host.settle();
        // 50 left plus 245 left plus 12 comes to 307, above the full 250, so the merged sword is
        // capped at damage 0.
        host.put(grindstone, 1, item(Material.IRON_SWORD, 5, Map.of()));
        host.tick(1);
        assertEquals(0, host.preview(grindstone).getDurability());
    }

    @Test
    void previewShowsNothingForDifferentMaterialsOrAPlainItem() {
        host.put(grindstone, 0, item(Material.IRON_SWORD, 0, Map.of(Enchantment.SHARPNESS, 1)));
        // Different materials give no preview.
        host.put(grindstone, 1, item(Material.DIAMOND_SWORD, 0, Map.of()));
        assertNull(host.preview(grindstone));
        host.leftClick(host.part(grindstone, EntityKind.SLOT_HIT, 0));
        // Once slot 0 is cleared, the single diamond sword left has no enchantments, so there is
        // still nothing to show.
        host.tick(6);
        assertNull(host.preview(grindstone), "one item without enchantments gives nothing");
    }

    @Test
    void twoStacksOfAnItemWithoutDurabilityAreNotMerged() {
        // Sticks cannot take damage, so two stacks of one material still do not merge and all 12
        // stay in the slots.
        host.put(grindstone, 0, new ItemStack(Material.STICK, 5));
        host.put(grindstone, 1, new ItemStack(Material.STICK, 7));
        assertNull(host.preview(grindstone));
        assertEquals(12, host.slot(grindstone, 0).getAmount() + host.slot(grindstone, 1).getAmount());
    }

    @Test
    void takingTheResultGivesItAndExperienceAndEmptiesBothSlots() {
        host.put(grindstone, 0, item(Material.IRON_SWORD, 0, Map.of(Enchantment.SHARPNESS, 3)));
        host.put(grindstone, 1, item(Material.IRON_SWORD, 0, Map.of(Enchantment.UNBREAKING, 1)));
        // Experience is random, so only the range is checked after the merged sword is taken.
        host.rightClick(host.part(grindstone, EntityKind.RESULT_HIT, -1));
        assertEquals(1, host.inventoryCount(Material.IRON_SWORD));
        int experience = host.player.getTotalExperience();
        assertTrue(experience >= 3 && experience <= 8, "2 to 5 for level 3 and 1 to 3 for level 1, was " + experience);
        assertTrue(host.slot(grindstone, 0).isEmpty());
        assertTrue(host.slot(grindstone, 1).isEmpty());
        host.tick(2);
        assertNull(host.preview(grindstone));
    }

    @Test
    void breakingDropsTheSlotsAndRemovesTheStation() {
        host.put(grindstone, 0, new ItemStack(Material.STICK, 3));
        // Breaking drops the 3 sticks as one item entity and removes every station entity.
        host.breakBlock(grindstone);
        assertNull(host.plugin.stationManager.getByBlock(grindstone));
        assertEquals(List.of("3 x STICK"), host.droppedItems().stream().map(ItemStack::toString).toList());
        assertTrue(host.world.getEntities().stream().allMatch(e -> e == host.player || e instanceof Item));
    }
}
