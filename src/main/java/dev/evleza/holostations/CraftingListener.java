/*
 * Routes Bukkit events to holo stations anchored on crafting tables, furnaces, smokers and
 * grindstones. Placing or right-clicking one of these blocks schedules the matching tryCreate on
 * the block's region. Breaking one removes its registered station with item drops. Right-clicks
 * and attacks on Interaction entities are first resolved to a station through the StationManager
 * and cancelled. They are then dispatched on the entity's region to that station's slot or result
 * handler, chosen by the EntityKind of the clicked part. Every handler runs at HIGH priority and
 * skips events that an earlier listener has already cancelled.
 */
package dev.evleza.holostations;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

public final class CraftingListener implements Listener {
    private final HoloStations plugin;

    public CraftingListener(HoloStations plugin) {
        this.plugin = plugin;
    }

    /**
     * Only the placed block's type picks the station kind, and any other block is ignored.
     * Creation runs in a later task on the block's region rather than inside the event, and the
     * player is read from the event when that task runs.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Material type = event.getBlockPlaced().getType();
        if (type == Material.CRAFTING_TABLE) {
            final Block table = event.getBlockPlaced();
            plugin.getServer().getRegionScheduler().run(plugin, table.getLocation(), t ->
                    CraftingStation.tryCreate(plugin, table, event.getPlayer()));
        } else if (type == Material.FURNACE) {
            final Block furnace = event.getBlockPlaced();
            plugin.getServer().getRegionScheduler().run(plugin, furnace.getLocation(), t ->
                    FurnaceStation.tryCreate(plugin, furnace, event.getPlayer()));
        } else if (type == Material.SMOKER) {
            final Block smoker = event.getBlockPlaced();
            plugin.getServer().getRegionScheduler().run(plugin, smoker.getLocation(), t ->
                    SmokerStation.tryCreate(plugin, smoker, event.getPlayer()));
        } else if (type == Material.GRINDSTONE) {
            final Block grindstone = event.getBlockPlaced();
            plugin.getServer().getRegionScheduler().run(plugin, grindstone.getLocation(), t ->
                    GrindstoneStation.tryCreate(plugin, grindstone, event.getPlayer()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaking any other block returns at once. An anchor-type block that has no registered
        // station is still broken the vanilla way.
        final Material t = event.getBlock().getType();
        if (t != Material.CRAFTING_TABLE && t != Material.FURNACE && t != Material.SMOKER
                && t != Material.GRINDSTONE) {
            return;
        }
        DynamicStation st = plugin.stationManager.getByBlock(event.getBlock());
        if (st != null) {
            // Passing true makes the station drop what it holds, which is the DynamicStation
            // contract for a broken anchor. The break itself is not cancelled, so the block still
            // goes away.
            st.remove(true);
        }
    }

    /** Right‑click on an anchor block: create a station, or block the vanilla UI if one already exists. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTableUse(PlayerInteractEvent event) {
        // Only the main-hand event is handled, so the second event fired for the off hand cannot
        // create a station or cancel anything a second time.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Left-clicks are not handled here and reach vanilla unchanged.
        if (!event.getAction().isRightClick()) {
            return;
        }
        final Block b = event.getClickedBlock();
        // Right-clicking air gives no clicked block, so there is nothing to anchor to.
        if (b == null) {
            return;
        }

        if (b.getType() == Material.CRAFTING_TABLE) {
            DynamicStation existing = plugin.stationManager.getByBlock(b);
            if (existing != null) {
                // Already a station here — block the vanilla crafting GUI.
                event.setCancelled(true);
                return;
            }
            final Player player = event.getPlayer();
            // The event is cancelled even on the first click, so a plain table never opens its
            // vanilla crafting screen through this path. Whether a station is actually made is
            // left to tryCreate, which runs on the block's region.
            event.setCancelled(true);
            plugin.getServer().getRegionScheduler().run(plugin, b.getLocation(), t ->
                    CraftingStation.tryCreate(plugin, b, player));
        } else if (b.getType() == Material.FURNACE) {
            DynamicStation existingF = plugin.stationManager.getByBlock(b);
            if (existingF != null) {
                event.setCancelled(true);
                // For furnaces and smokers, a right click on the block also denies block use and
                // held-item use on top of cancelling. This stops both the vanilla screen and
                // whatever the held item would do.
                if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                    event.setUseInteractedBlock(Event.Result.DENY);
                    event.setUseItemInHand(Event.Result.DENY);
                }
                return;
            }
            final Player player = event.getPlayer();
            event.setCancelled(true);
            plugin.getServer().getRegionScheduler().run(plugin, b.getLocation(), t ->
                    FurnaceStation.tryCreate(plugin, b, player));
        } else if (b.getType() == Material.SMOKER) {
            DynamicStation existingS = plugin.stationManager.getByBlock(b);
            if (existingS != null) {
                event.setCancelled(true);
                if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                    event.setUseInteractedBlock(Event.Result.DENY);
                    event.setUseItemInHand(Event.Result.DENY);
                }
                return;
            }
            final Player player = event.getPlayer();
            event.setCancelled(true);
            plugin.getServer().getRegionScheduler().run(plugin, b.getLocation(), t ->
                    SmokerStation.tryCreate(plugin, b, player));
        } else if (b.getType() == Material.GRINDSTONE) {
            DynamicStation existingG = plugin.stationManager.getByBlock(b);
            if (existingG != null) {
                event.setCancelled(true);   // block vanilla grindstone UI
                return;
            }
            final Player player = event.getPlayer();
            // Same path as for tables: cancel now, then create on the block's region.
            event.setCancelled(true);
            plugin.getServer().getRegionScheduler().run(plugin, b.getLocation(), t ->
                    GrindstoneStation.tryCreate(plugin, b, player));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        // Only the main hand is handled, so one click triggers at most one slot or result action.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        final Entity rightClicked = event.getRightClicked();
        // Any entity that is not an Interaction returns before the station lookup, so only
        // hitboxes count as click targets.
        if (!(rightClicked instanceof Interaction)) {
            return;
        }
        // The lookup reads the station marker id from the entity's PDC. An untagged Interaction,
        // or one whose station is not registered, yields null and the event is left to vanilla.
        final DynamicStation station = plugin.stationManager.getByEntity(rightClicked);
        if (station == null) {
            return;
        }
        // The cancel happens right away, inside the event, because the station work below only
        // runs later in a scheduled task.
        event.setCancelled(true);
        final Player player = event.getPlayer();
        // Must run on the station's region.
        plugin.getServer().getRegionScheduler().run(plugin, rightClicked.getLocation(), t -> {
            // Each station type is matched by its concrete class, since the slot and result
            // handlers are called on that class. A station of any other class does nothing.
            if (station instanceof CraftingStation crafting) {
                EntityKind kind = crafting.kindOf(rightClicked);
                if (kind == null) {
                    return;
                }
                switch (kind) {
                    case SLOT_HIT -> {
                        // The slot number comes from the hitbox's own PDC. A SLOT_HIT entity
                        // without that tag is ignored rather than mapped to a default slot.
                        Integer idx = rightClicked.getPersistentDataContainer().get(plugin.keys.slotIndex,
                                PersistentDataType.INTEGER);
                        if (idx != null) {
                            crafting.onSlotInteract(player, idx);
                        }
                    }
                    case RESULT_HIT -> crafting.onTakeResult(player);
                    // Every kind other than SLOT_HIT and RESULT_HIT takes no right-click action.
                    default -> { /* ignore */ }
                }
            } else if (station instanceof FurnaceStation furnace) {
                EntityKind kind = furnace.kindOf(rightClicked);
                if (kind == null) {
                    return;
                }
                switch (kind) {
                    case SLOT_HIT -> {
                        Integer idx = rightClicked.getPersistentDataContainer().get(plugin.keys.slotIndex,
                                PersistentDataType.INTEGER);
                        if (idx != null) {
                            furnace.onSlotInteract(player, idx);
                        }
                    }
                    case RESULT_HIT -> furnace.onTakeResult(player);
                    default -> { /* ignore */ }
                }
            } else if (station instanceof SmokerStation smokerSt) {
                EntityKind kind = smokerSt.kindOf(rightClicked);
                if (kind == null) {
                    return;
                }
                switch (kind) {
                    case SLOT_HIT -> {
                        Integer idx = rightClicked.getPersistentDataContainer().get(plugin.keys.slotIndex,
                                PersistentDataType.INTEGER);
                        if (idx != null) {
                            smokerSt.onSlotInteract(player, idx);
                        }
                    }
                    case RESULT_HIT -> smokerSt.onTakeResult(player);
                    default -> { /* ignore */ }
                }
            } else if (station instanceof GrindstoneStation grindstone) {
                EntityKind kind = grindstone.kindOf(rightClicked);
                if (kind == null) {
                    return;
                }
                switch (kind) {
                    case SLOT_HIT -> {
                        Integer idx = rightClicked.getPersistentDataContainer().get(plugin.keys.slotIndex,
                                PersistentDataType.INTEGER);
                        if (idx != null) {
                            grindstone.onSlotInteract(player, idx);
                        }
                    }
                    case RESULT_HIT -> grindstone.onTakeResult(player);
                    default -> { /* ignore */ }
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only direct hits by a player are handled. When a projectile hits, the damager is the
        // projectile itself, so that case returns here.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        final Player player = (Player) event.getDamager();
        if (!(event.getEntity() instanceof Interaction)) {
            return;
        }
        final Interaction interaction = (Interaction) event.getEntity();
        // Resolves the station the same way as right-clicks, through the marker id stored in the
        // hitbox's PDC.
        final DynamicStation station = plugin.stationManager.getByEntity(interaction);
        if (station == null) {
            return;
        }
        // Cancelling stops the hit from being handled as normal damage to the hitbox, so the
        // attack acts only as a station action.
        event.setCancelled(true);
        plugin.getServer().getRegionScheduler().run(plugin, interaction.getLocation(), t -> {
            if (station instanceof CraftingStation crafting) {
                EntityKind kind = crafting.kindOf(interaction);
                if (kind == null) {
                    return;
                }
                // Attacks call onSlotAttack and onResultAttack, which are separate from the
                // right-click handlers. Any other kind does nothing.
                if (kind == EntityKind.SLOT_HIT) {
                    // A slot hitbox that lacks the slot index tag is skipped.
                    Integer idx = interaction.getPersistentDataContainer().get(plugin.keys.slotIndex,
                            PersistentDataType.INTEGER);
                    if (idx != null) {
                        crafting.onSlotAttack(player, idx);
                    }
                } else if (kind == EntityKind.RESULT_HIT) {
                    crafting.onResultAttack(player);
                }
            } else if (station instanceof FurnaceStation furnace) {
                EntityKind kind = furnace.kindOf(interaction);
                if (kind == null) {
                    return;
                }
                if (kind == EntityKind.SLOT_HIT) {
                    Integer idx = interaction.getPersistentDataContainer().get(plugin.keys.slotIndex,
                            PersistentDataType.INTEGER);
                    if (idx != null) {
                        furnace.onSlotAttack(player, idx);
                    }
                } else if (kind == EntityKind.RESULT_HIT) {
                    furnace.onResultAttack(player);
                }
            } else if (station instanceof SmokerStation smokerSt) {
                EntityKind kind = smokerSt.kindOf(interaction);
                if (kind == null) {
                    return;
                }
                if (kind == EntityKind.SLOT_HIT) {
                    Integer idx = interaction.getPersistentDataContainer().get(plugin.keys.slotIndex,
                            PersistentDataType.INTEGER);
                    if (idx != null) {
                        smokerSt.onSlotAttack(player, idx);
                    }
                } else if (kind == EntityKind.RESULT_HIT) {
                    smokerSt.onResultAttack(player);
                }
            } else if (station instanceof GrindstoneStation grindstone) {
                EntityKind kind = grindstone.kindOf(interaction);
                if (kind == null) {
                    return;
                }
                if (kind == EntityKind.SLOT_HIT) {
                    Integer idx = interaction.getPersistentDataContainer().get(plugin.keys.slotIndex,
                            PersistentDataType.INTEGER);
                    if (idx != null) {
                        grindstone.onSlotAttack(player, idx);
                    }
                } else if (kind == EntityKind.RESULT_HIT) {
                    grindstone.onResultAttack(player);
                }
            }
        });
    }
}
