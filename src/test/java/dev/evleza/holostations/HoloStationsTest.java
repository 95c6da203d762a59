/*
 * Checks the plug-in's life cycle: a placed crafting table becomes a station with one marker and
 * nine slot hit boxes, and disabling the plug-in removes every station entity without dropping the
 * items held in its slots.
 */
package dev.evleza.holostations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class HoloStationsTest {

    @Test
    void placedTableBecomesStationAndDisableRemovesItWithoutDropping() {
        Host host = new Host();
        Block table = host.place(Material.CRAFTING_TABLE, 0, 64, 0);
        assertNotNull(host.plugin.stationManager.getCraftingByBlock(table));
        assertEquals(1, host.parts(EntityKind.MARKER).size());
        assertEquals(9, host.parts(EntityKind.SLOT_HIT).size());

        host.hold(Material.OAK_LOG, 3);
        host.rightClick(host.part(table, EntityKind.SLOT_HIT, 4));
        // One log now sits in slot 4, yet after disabling only players remain and no item entity
        // appears.
        host.server.getPluginManager().disablePlugin(host.plugin);

        assertTrue(host.world.getEntities().stream().allMatch(Player.class::isInstance));
        assertTrue(host.droppedItems().isEmpty());
    }
}
