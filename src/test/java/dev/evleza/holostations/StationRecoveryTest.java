/*
 * Checks how stations come back after the plug-in is stopped and enabled again with their entities
 * still in the world, driven through the Host helper and the stub server's tick loop. fourStations
 * builds one station of each kind with contents, and assertRecovered checks that each is
 * registered again, that its slot items survive and that no result part is left. The tests pin
 * when recovery happens: on the seventh tick after enabling, or one tick after an
 * EntitiesLoadEvent. They also check that broken markers are purged with all their parts, and that
 * a live station is left untouched.
 */
package dev.evleza.holostations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class StationRecoveryTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts with its own
     * Host and world.
     */
    private final Host host = new Host();

    /** One station of each kind, with items in a slot; the table and grindstone show a result. */
    private List<Block> fourStations() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        Block furnace = host.place(Material.FURNACE, BlockFace.SOUTH, 4, 64, 0);
        Block smoker = host.place(Material.SMOKER, BlockFace.SOUTH, 8, 64, 0);
        Block grindstone = host.place(Material.GRINDSTONE, 12, 64, 0);
        host.put(table, 0, new ItemStack(Material.OAK_LOG, 2));
        host.put(furnace, 0, new ItemStack(Material.BEEF, 3));
        host.put(smoker, 1, new ItemStack(Material.COAL, 4));
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.addEnchant(Enchantment.SHARPNESS, 2, true);
        sword.setItemMeta(meta);
        host.put(grindstone, 0, sword);
        // Both result displays must exist before the restart; otherwise the empty result lists
        // checked in assertRecovered would prove nothing about recovery removing them.
        assertEquals(2, host.parts(EntityKind.RESULT_VIS).size());
        return List.of(table, furnace, smoker, grindstone);
    }

    /**
     * Relies on the order from fourStations: table, furnace, smoker, grindstone.
     */
    private void assertRecovered(List<Block> stations) {
        for (Block block : stations) {
            // The block type names which station failed to come back.
            assertNotNull(host.plugin.stationManager.getByBlock(block), block.getType().name());
        }
        assertTrue(host.parts(EntityKind.RESULT_VIS).isEmpty());
        assertTrue(host.parts(EntityKind.RESULT_HIT).isEmpty());
        assertEquals("2 x OAK_LOG", host.slot(stations.get(0), 0).toString());
        assertEquals("3 x BEEF", host.slot(stations.get(1), 0).toString());
        assertEquals("4 x COAL", host.slot(stations.get(2), 1).toString());
        assertEquals(Material.IRON_SWORD, host.slot(stations.get(3), 0).getType());
    }

    @Test
    void stationsComeBackAfterEnableAndAnswerClicks() {
        List<Block> stations = fourStations();
        host.crashAndEnableAgain();
        // Nothing is recovered after six ticks but everything is after seven, which fixes recovery
        // at exactly the seventh tick after enabling.
        host.tick(6);
        assertNull(host.plugin.stationManager.getByBlock(stations.get(0)));
        host.tick(1);
        assertRecovered(stations);

        // One held log added to the two in slot 0 gives 3, which shows the recovered hitbox still
        // handles clicks.
        host.hold(Material.OAK_LOG, 1);
        host.rightClick(host.part(stations.get(0), EntityKind.SLOT_HIT, 0));
        assertEquals(3, host.slot(stations.get(0), 0).getAmount());
        host.tick(1);
        // The preview is only updated on the next tick; the stub's shapeless recipe turns one log
        // into 4 planks.
        assertEquals("4 x OAK_PLANKS", host.preview(stations.get(0)).toString());
    }

    @Test
    void stationsComeBackOneTickAfterTheirChunksEntitiesLoad() {
        List<Block> stations = fourStations();
        host.crashAndEnableAgain();
        // All four stations lie in chunk 0,0 (x 12 >> 4 is 0), so one event for the table's chunk
        // covers every one of them.
        host.call(new EntitiesLoadEvent(stations.get(0).getChunk()));
        assertNull(host.plugin.stationManager.getByBlock(stations.get(0)));
        host.tick(1);
        assertRecovered(stations);
    }

    @Test
    void markersWithUnusableAnchorsOrMissingSlotPartsArePurged() {
        // Each block is broken in one way before the restart; only kept stays whole.
        Block badKey = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        Block unknownWorld = host.place(Material.FURNACE, BlockFace.SOUTH, 4, 64, 0);
        Block replaced = host.place(Material.GRINDSTONE, 8, 64, 0);
        Block noHitbox = host.place(Material.CRAFTING_TABLE, 12, 64, 0);
        Block noFurnaceDisplay = host.place(Material.FURNACE, BlockFace.SOUTH, 0, 64, 4);
        Block noSmokerDisplay = host.place(Material.SMOKER, BlockFace.SOUTH, 4, 64, 4);
        Block kept = host.place(Material.GRINDSTONE, 8, 64, 4);
        host.part(badKey, EntityKind.MARKER, -1).getPersistentDataContainer()
                .set(host.plugin.keys.anchorBlock, PersistentDataType.STRING, "world:zero:64:0");
        host.part(unknownWorld, EntityKind.MARKER, -1).getPersistentDataContainer()
                .set(host.plugin.keys.anchorBlock, PersistentDataType.STRING, UUID.randomUUID() + ":4:64:0");
        host.part(noHitbox, EntityKind.SLOT_HIT, 3).remove();
        host.part(noFurnaceDisplay, EntityKind.SLOT_VIS, 1).remove();
        host.part(noSmokerDisplay, EntityKind.SLOT_VIS, 0).remove();
        // The marker still points at this position, but the block is no longer a station.
        replaced.setType(Material.STONE);
        // Counted before the restart, so that the later check shows the purge removed nothing of
        // the kept station.
        int keptParts = host.partsOf(kept).size();

        host.crashAndEnableAgain();
        host.tick(7);
        for (Block block : List.of(badKey, unknownWorld, noHitbox, noFurnaceDisplay, noSmokerDisplay, replaced)) {
            assertNull(host.plugin.stationManager.getByBlock(block));
        }
        // Only the kept grindstone's marker is left.
        assertEquals(1, host.parts(EntityKind.MARKER).size());
        assertEquals(keptParts, host.partsOf(kept).size());
        assertEquals(keptParts + 1, host.world.getEntities().size(), "only the kept station and the player remain");
    }

    @Test
    void markerOfALiveStationIsLeftAlone() {
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        DynamicStation live = host.plugin.stationManager.getByBlock(table);
        int entities = host.world.getEntities().size();
        // A load event for a chunk whose station is already running must neither replace it nor
        // spawn a second set of parts.
        host.call(new EntitiesLoadEvent(table.getChunk()));
        host.tick(1);
        assertSame(live, host.plugin.stationManager.getByBlock(table));
        assertEquals(entities, host.world.getEntities().size());
    }
}
