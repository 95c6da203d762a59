/*
 * Runs a holographic grindstone above a grindstone block. Two flat item displays serve as input
 * slots, each with its own interaction hitbox, and a marker entity links every spawned entity to
 * the station through persistent data tags. Player input arrives through onSlotInteract,
 * onSlotAttack, onTakeResult and onResultAttack, and every slot change calls
 * applyInteractionCooldown, which clears the floating preview and opens a short refresh window. A
 * region-scheduled task runs each tick at the block: it removes the station once the block stops
 * being a grindstone, and while a non-spectator is near it counts down cooldowns, recomputes the
 * preview and spins the result display. Slot contents live only in the item displays, so
 * recoverFromMarker can rebuild a station by scanning nearby tagged entities.
 */
package dev.evleza.holostations;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Grindstone station with two item slots above the block and a floating result preview.
 */
public final class GrindstoneStation implements DynamicStation {
    /**
     * Used only by flashParticleText to turn a JSON string into a component.
     */
    private static final GsonComponentSerializer GSON_COMPONENT = GsonComponentSerializer.gson();

    /**
     * Sizes every per-slot array and bounds the slot indexes accepted in recoverFromMarker.
     */
    private static final int SLOT_COUNT = 2;

    /**
     * Block-local (right, up, forward) offsets passed to offset(), where 0.5 is the block centre.
     * Both slots sit 1.1 above the block base, 0.15 either side of the centre along the forward
     * axis.
     */
    private static final double[][] SLOT_POSITIONS = {
        {0.5, 1.1, 0.65},  // [0] slotA
        {0.5, 1.1, 0.35}   // [1] slotB
    };

    private final HoloStations plugin;
    private final Block anchorBlock;

    /**
     * Stays null until spawnEntities or recoverFromMarker sets it. tag() writes it into each
     * entity so the station's entities can be found again, and getMarkerId throws while it is
     * null.
     */
    @Nullable private UUID markerId;
    /**
     * Per-slot entity UUIDs indexed by slot number. Entities are looked up in the world by UUID on
     * each use rather than held as references, so an unloaded entity simply reads as null.
     */
    private final UUID[] slotHitbox = new UUID[SLOT_COUNT];
    private final UUID[] slotVisual = new UUID[SLOT_COUNT];
    /**
     * Holds null whenever the slot is empty or holds a single item, because
     * refreshSlotCountDisplay spawns no label then.
     */
    private final UUID[] slotCountDisplay = new UUID[SLOT_COUNT];

    /**
     * Ticks left before a slot accepts input again. applyInteractionCooldown sets both slots to 5,
     * and tick counts down only while a player is nearby.
     */
    private final int[] slotCooldown = new int[SLOT_COUNT];
    /**
     * While this is positive, tick recomputes the preview and then decrements it. A value of 9
     * therefore gives nine recomputations on consecutive ticks near a player.
     */
    private int recipeRefreshTicks;

    /** Extra spin speed for the result preview; decays while it is at least 4. */
    private int resultSpinScore;

    /**
     * The four result-preview IDs are set by spawnOrUpdateResultPreview and nulled together by
     * clearResultEntities. resultCountText stays null when the result amount is exactly one.
     */
    @Nullable private UUID resultHitbox;
    @Nullable private UUID resultVisual;
    @Nullable private UUID resultGlow;
    @Nullable private UUID resultCountText;

    /**
     * Repeating task created by startTicking and cancelled by remove.
     */
    @Nullable private ScheduledTask tickTask;

    /**
     * Clone of the last result shown. updateRecipePreview compares against it to avoid respawning
     * an identical preview, and it is reset to null every time the preview entities are cleared.
     */
    @Nullable private ItemStack lastPreviewResult;

    private GrindstoneStation(HoloStations plugin, Block anchorBlock) {
        this.plugin = plugin;
        this.anchorBlock = anchorBlock;
        // These fills restate the Java defaults of null and 0. Construction spawns nothing and
        // starts no task.
        Arrays.fill(slotCountDisplay, null);
        Arrays.fill(slotCooldown, 0);
    }

    /**
     * Returns null with no side effects when the block is not a grindstone or already has a
     * station. At the chunk cap it sends the placer a red message and returns null. Otherwise it
     * spawns entities, registers the station, then starts ticking, in that order.
     */
    @Nullable
    public static GrindstoneStation tryCreate(@NotNull HoloStations plugin, @NotNull Block grindstone, @NotNull Player placer) {
        if (grindstone.getType() != Material.GRINDSTONE) {
            return null;
        }
        StationManager mgr = plugin.stationManager;
        if (mgr.getByBlock(grindstone) != null) {
            return null;
        }
        if (mgr.countStationsInChunk(grindstone.getChunk()) >= StationManager.MAX_PER_CHUNK) {
            placer.sendMessage(Component.text("Hay demasiadas estaciones dinámicas en este chunk.", NamedTextColor.RED));
            return null;
        }

        // The player's yaw is converted by CraftingStation.rotationFromPlayerYaw, and both slots
        // are rotated by that value.
        float yaw = CraftingStation.rotationFromPlayerYaw(placer.getLocation().getYaw());
        GrindstoneStation st = new GrindstoneStation(plugin, grindstone);
        st.spawnEntities(placer.getWorld(), yaw);
        mgr.register(st);
        st.startTicking();
        return st;
    }

    @NotNull
    private Location originXZ() {
        // Block centre on X and Z at the block's base height; every offset and the marker position
        // start from here.
        World w = anchorBlock.getWorld();
        return new Location(w, anchorBlock.getX() + 0.5, anchorBlock.getY(), anchorBlock.getZ() + 0.5);
    }

    /** Rotates a block-local offset around the block centre by the station yaw. */
    @NotNull
    private static Location offset(@NotNull Location origin, float yawDeg, double right, double up, double forward) {
        // Rotates (right-0.5, forward-0.5) in the XZ plane. At yaw 0 slot A (0.5, 1.1, 0.65) gives
        // dx 0, dz 0.15. At yaw 90, sin is 1 and cos is 0, so the same slot gives dx -0.15, dz 0.
        // Pitch 90 is stored so entities spawned here face straight down.
        double rad = Math.toRadians(yawDeg);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double dx = cos * (right - 0.5) - sin * (forward - 0.5);
        double dz = sin * (right - 0.5) + cos * (forward - 0.5);
        Location l = origin.clone().add(dx, up, dz);
        l.setYaw(yawDeg);
        l.setPitch(90f);
        return l;
    }

    private void spawnEntities(World world, float yaw) {
        Location origin = originXZ();

        // The marker is spawned first because tag() writes the stationMarker key only once
        // markerId is set, so every later entity carries the link. The result preview is
        // positioned relative to the marker, 0.6 above the block base.
        Location markerLoc = origin.clone().add(0, 0.6, 0);
        Marker marker = (Marker) world.spawnEntity(markerLoc, EntityType.MARKER);
        marker.setPersistent(true);
        this.markerId = marker.getUniqueId();
        tag(marker, EntityKind.MARKER, -1);
        marker.getPersistentDataContainer().set(
            plugin.keys.anchorBlock, PersistentDataType.STRING, StationManager.blockKey(anchorBlock));

        for (int i = 0; i < SLOT_COUNT; i++) {
            double[] pos = SLOT_POSITIONS[i];
            Location sl = offset(origin, yaw, pos[0], pos[1], pos[2]);

            Interaction hit = (Interaction) world.spawnEntity(sl, EntityType.INTERACTION);
            hit.setPersistent(true);
            hit.setInvulnerable(true);
            // Width 0.25 with near-zero height makes a thin pad the player clicks to use the slot.
            hit.setInteractionWidth(0.25f);
            hit.setInteractionHeight(0.001f);
            hit.setRotation(yaw, 90f);
            tag(hit, EntityKind.SLOT_HIT, i);
            slotHitbox[i] = hit.getUniqueId();

            // Starts with no item. The 0.2 scale and pitch 90 make the placed item lie flat above
            // the slot pad.
            ItemDisplay disp = (ItemDisplay) world.spawnEntity(sl.clone(), EntityType.ITEM_DISPLAY);
            disp.setPersistent(true);
            disp.setInvulnerable(true);
            disp.setGravity(false);
            disp.setSilent(true);
            disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            disp.setViewRange(0.1f);
            disp.setRotation(yaw, 90f);
            disp.setTransformation(new Transformation(
                new Vector3f(), new AxisAngle4f(), new Vector3f(0.2f, 0.2f, 0.2f), new AxisAngle4f()));
            tag(disp, EntityKind.SLOT_VIS, i);
            slotVisual[i] = disp.getUniqueId();
        }
    }

    /**
     * A slot value below zero marks an entity that belongs to no slot, so no slotIndex key is
     * written. recoverFromMarker reads these same three keys back.
     */
    private void tag(Entity entity, EntityKind kind, int slot) {
        PersistentDataContainer c = entity.getPersistentDataContainer();
        c.set(plugin.keys.entityKind, PersistentDataType.STRING, kind.name());
        if (markerId != null) {
            c.set(plugin.keys.stationMarker, PersistentDataType.STRING, markerId.toString());
        }
        if (slot >= 0) {
            c.set(plugin.keys.slotIndex, PersistentDataType.INTEGER, slot);
        }
    }

    @Nullable
    private Marker markerEntity() {
        // Returns null when the marker is not loaded or the UUID belongs to something other than a
        // Marker.
        Entity e = anchorBlock.getWorld().getEntity(markerId);
        return (e instanceof Marker m) ? m : null;
    }

    private void startTicking() {
        // Repeats every tick after a one-tick delay, on the region scheduler that owns the block's
        // location, so all entity work happens on that region's thread.
        tickTask = plugin.getServer().getRegionScheduler().runAtFixedRate(
            plugin, anchorBlock.getLocation(), t -> tick(), 1L, 1L);
    }

    private void tick() {
        // The block check comes first so a broken grindstone is cleaned up even when nobody is
        // near. Removing with true drops the slot items.
        if (!anchorBlock.getType().equals(Material.GRINDSTONE)) {
            remove(true);
            return;
        }
        // With no player in range, cooldowns, preview refresh and spinning all pause until one
        // returns.
        if (!anyPlayerNearby()) {
            return;
        }

        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slotCooldown[i] > 0) {
                slotCooldown[i]--;
            }
        }
        // The refresh runs before the decrement, so a value of 9 yields nine recomputations and a
        // value of 1 yields one.
        if (recipeRefreshTicks > 0) {
            updateRecipePreview();
            recipeRefreshTicks--;
        }

        tickResultAnimation();
    }

    private boolean anyPlayerNearby() {
        // Measured from the block centre and compared squared to avoid a square root. Spectators
        // never keep the station active.
        Location c = anchorBlock.getLocation().add(0.5, 0.5, 0.5);
        double r = StationManager.BLOCK_TICK_DISTANCE;
        double rs = r * r;
        for (Player p : anchorBlock.getWorld().getPlayers()) {
            if (p.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            if (p.getLocation().distanceSquared(c) <= rs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each tick turns the preview 4 degrees, plus the spin score while that is at least 4, and the
     * score then drops by one. Right after spawning, the score of 30 turns it 34, 33, 32 degrees
     * and so on. The score stops at 3, after which only the base 4 degrees applies.
     */
    private void tickResultAnimation() {
        ItemDisplay vis = resultVisualEntity();
        if (vis == null) {
            return;
        }
        Location loc = vis.getLocation();
        float yaw = loc.getYaw();
        yaw -= 4f;
        if (resultSpinScore >= 4) {
            yaw -= resultSpinScore;
            resultSpinScore--;
        }
        loc.setYaw(normalizeYaw(yaw));
        loc.setPitch(0f);
        // setTeleportDuration(1) at spawn lets the client interpolate these small yaw steps into a
        // smooth spin.
        vis.teleportAsync(loc);
    }

    /**
     * Wraps into the range -180 to 180. For example, -184 becomes 176 and 190 becomes -170.
     */
    private static float normalizeYaw(float yaw) {
        float y = yaw;
        while (y > 180f) {
            y -= 360f;
        }
        while (y < -180f) {
            y += 360f;
        }
        return y;
    }

    @Override
    public @NotNull Block getAnchorBlock() {
        return anchorBlock;
    }

    @Override
    public @NotNull UUID getMarkerId() {
        if (markerId == null) {
            throw new IllegalStateException("marker not spawned");
        }
        return markerId;
    }

    public @Nullable EntityKind kindOf(Entity entity) {
        // Untagged entities and names that are not EntityKind constants both give null instead of
        // an exception.
        String k = entity.getPersistentDataContainer().get(plugin.keys.entityKind, PersistentDataType.STRING);
        if (k == null) {
            return null;
        }
        try {
            return EntityKind.valueOf(k);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void applyInteractionCooldown() {
        // The preview is removed immediately and lastPreviewResult is nulled, so the next refresh
        // always respawns it even if the result is unchanged. Both count labels are then redrawn
        // from the displays' current stacks.
        recipeRefreshTicks = 9;
        Arrays.fill(slotCooldown, 5);
        clearResultEntities();
        lastPreviewResult = null;
        for (int i = 0; i < SLOT_COUNT; i++) {
            refreshSlotCountDisplay(i);
        }
    }

    @Nullable
    private Interaction resultHitboxEntity() {
        // Like the other lookup helpers, this returns null for an unset ID, an unloaded entity or
        // an entity of the wrong type.
        if (resultHitbox == null) {
            return null;
        }
        Entity e = anchorBlock.getWorld().getEntity(resultHitbox);
        return (e instanceof Interaction i) ? i : null;
    }

    @Nullable
    private ItemDisplay resultVisualEntity() {
        if (resultVisual == null) {
            return null;
        }
        Entity e = anchorBlock.getWorld().getEntity(resultVisual);
        return (e instanceof ItemDisplay d) ? d : null;
    }

    @Nullable
    private ItemDisplay slotVisualEntity(int slot) {
        UUID id = slotVisual[slot];
        if (id == null) {
            return null;
        }
        Entity e = anchorBlock.getWorld().getEntity(id);
        return (e instanceof ItemDisplay d) ? d : null;
    }

    public @Nullable ItemStack getSlotStack(int slot) {
        // Slot contents exist only as the display's item. A missing display reads as null, while a
        // present but empty slot returns an empty stack.
        ItemDisplay d = slotVisualEntity(slot);
        return d == null ? null : d.getItemStack();
    }

    public void setSlotStack(int slot, @Nullable ItemStack stack) {
        ItemDisplay d = slotVisualEntity(slot);
        if (d != null) {
            // Null and empty both store ItemStack.empty(); anything else is cloned, so later
            // changes to the caller's stack do not reach the display. When the display cannot be
            // found, nothing is stored and no label is refreshed.
            d.setItemStack(stack == null || stack.isEmpty() ? ItemStack.empty() : stack.clone());
            refreshSlotCountDisplay(slot);
        }
    }

    /** Shows an "×N" label above the slot when it holds more than one item. */
    private void refreshSlotCountDisplay(int slot) {
        // The old label is always removed first, so a slot has at most one label. For example, a
        // stack of 3 gets "×3" placed 0.15 above the slot display.
        killCountDisplay(slot);
        ItemDisplay vis = slotVisualEntity(slot);
        if (vis == null) {
            return;
        }
        ItemStack st = vis.getItemStack();
        if (st.isEmpty() || st.getAmount() <= 1) {
            return;
        }
        Location at = vis.getLocation().add(0, 0.15, 0);
        TextDisplay td = (TextDisplay) anchorBlock.getWorld().spawnEntity(at, EntityType.TEXT_DISPLAY);
        td.setPersistent(true);
        td.setInvulnerable(true);
        td.setBillboard(Display.Billboard.CENTER);
        td.setSeeThrough(true);
        td.text(Component.text("×" + st.getAmount(), NamedTextColor.WHITE));
        td.setViewRange(0.03f);
        tag(td, EntityKind.SLOT_COUNT, slot);
        slotCountDisplay[slot] = td.getUniqueId();
    }

    private void killCountDisplay(int slot) {
        UUID id = slotCountDisplay[slot];
        // The field is cleared before the lookup, so no stale ID remains even when the entity is
        // not loaded and cannot be removed.
        slotCountDisplay[slot] = null;
        if (id != null) {
            Entity e = anchorBlock.getWorld().getEntity(id);
            if (e != null) {
                e.remove();
            }
        }
    }

    /**
     * Three outcomes follow. Both slots empty, or no valid result, clears the preview. A result
     * matching the last one shown leaves the spinning entities alone. Anything else respawns the
     * preview and remembers a clone of the result.
     */
    public void updateRecipePreview() {
        ItemStack top = getSlotStack(0);
        ItemStack bottom = getSlotStack(1);

        if ((top == null || top.isEmpty()) && (bottom == null || bottom.isEmpty())) {
            clearResultEntities();
            lastPreviewResult = null;
            return;
        }

        ItemStack res = calculateGrindstoneResult(top, bottom);
        if (res == null || res.isEmpty()) {
            clearResultEntities();
            lastPreviewResult = null;
            return;
        }

        // Amount and durability are compared in addition to isSimilar before the respawn is
        // skipped.
        if (lastPreviewResult != null && lastPreviewResult.isSimilar(res) 
                && lastPreviewResult.getAmount() == res.getAmount() 
                && lastPreviewResult.getDurability() == res.getDurability()) {
            return;
        }

        spawnOrUpdateResultPreview(res);
        lastPreviewResult = res.clone();
    }

    /**
     * Two inputs must share a material. The result keeps the top item's meta minus non-curse
     * enchantments. Only damageable items merge: remaining durability adds up plus 5% of the max,
     * capped at full. Example: max 250, damages 200 and 150 give 50 + 100 + 12 = 162 remaining,
     * stored as damage 88. A single input gives a result only if it has enchantments.
     */
    private @Nullable ItemStack calculateGrindstoneResult(@Nullable ItemStack top, @Nullable ItemStack bottom) {
        boolean hasTop = top != null && !top.isEmpty();
        boolean hasBottom = bottom != null && !bottom.isEmpty();

        // Inside this branch both stacks are known to be non-null and non-empty.
        if (hasTop && hasBottom) {
            if (top.getType() != bottom.getType()) {
                return null; // can't merge different items
            }
            // Only damageable items merge; they are repaired by their combined durability
            int maxDur = top.getType().getMaxDurability();
            // Materials with no durability, such as stackable blocks, produce no two-item result.
            if (maxDur <= 0) {
                return null;
            }
            ItemStack res = top.clone();
            stripEnchantments(res);
            int durTop = maxDur - top.getDurability();
            int durBottom = maxDur - bottom.getDurability();
            int bonus = (int) (maxDur * 0.05); // 5% bonus
            int newDur = Math.min(maxDur, durTop + durBottom + bonus);
            // Stored damage is max minus remaining. For example, max 100 with damages 90 and 95
            // gives 10 + 5 + 5 = 20 remaining, stored as damage 80. Full repair is stored as
            // damage 0.
            res.setDurability((short) (maxDur - newDur));
            return res;
        } else {
            // Only one item provided. Can we grindstone it?
            // Grindstone can only remove enchantments
            ItemStack single = hasTop ? top : bottom;
            if (single == null || single.isEmpty()) {
                return null;
            }
            if (!hasEnchantments(single)) {
                return null; // Cannot grind single items without enchantments
            }
            ItemStack res = single.clone();
            stripEnchantments(res);
            return res;
        }
    }

    /**
     * hasEnchants also counts curses, so a single item carrying only curses still yields a result,
     * and that result keeps the curses.
     */
    private boolean hasEnchantments(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.hasEnchants();
    }

    private void stripEnchantments(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Keys are gathered first and removed after the loop, so the enchantment map is not
        // changed while it is being iterated. setItemMeta is needed because the edits are made on
        // a meta obtained from the item, not on the item itself.
        List<Enchantment> toRemove = new ArrayList<>();
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            if (!entry.getKey().isCursed()) {
                toRemove.add(entry.getKey());
            }
        }
        for (Enchantment ench : toRemove) {
            meta.removeEnchant(ench);
        }
        item.setItemMeta(meta);
    }

    /**
     * Sums the levels of non-curse enchantments. For example, levels 5 and 3 give 8, so nextInt(4,
     * 11) returns a value from 4 to 10. Items with only curses, or no meta, give 0.
     */
    private int calculateExp(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        int totalSum = 0;
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            if (!entry.getKey().isCursed()) {
                totalSum += entry.getValue();
            }
        }
        if (totalSum <= 0) {
            return 0;
        }
        // Random value from about half the level sum up to the sum plus two (upper bound is exclusive)
        return ThreadLocalRandom.current().nextInt((totalSum + 1) / 2, totalSum + 3);
    }

    /**
     * Builds a flash particle sprite component tinted with the given colour.
     * Tries two JSON shapes and falls back to an empty component if neither deserializes.
     */
    private static Component flashParticleText(String hexRgbNoHash) {
        String color = "#" + hexRgbNoHash;
        String[] jsons = new String[] {
            "{\"type\":\"object\",\"object\":\"atlas\",\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\""
                + color + "\"}",
            "{\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\"" + color + "\"}",
        };
        // The first shape that deserializes to a non-null component wins; runtime exceptions from
        // either attempt are swallowed.
        for (String json : jsons) {
            try {
                Component c = GSON_COMPONENT.deserialize(json);
                if (c != null) {
                    return c;
                }
            } catch (RuntimeException ignored) {
                // Try next shape or degrade below.
            }
        }
        return Component.empty();
    }

    private static String rarityFlashHex(ItemStack result) {
        // Picks the glow colour from the item's rarity. Missing meta, no rarity set, and any
        // rarity not listed all share the default colour.
        ItemMeta meta = result.getItemMeta();
        if (meta == null || !meta.hasRarity()) {
            return "FCFCFC";
        }
        return switch (meta.getRarity()) {
            case UNCOMMON -> "FCFC54";
            case RARE -> "54FCFC";
            case EPIC -> "FC54FC";
            default -> "FCFCFC";
        };
    }

    private void spawnOrUpdateResultPreview(@NotNull ItemStack result) {
        // Any current preview is removed before spawning, so at most one set exists. If the marker
        // is not loaded, nothing is spawned and the result fields stay null.
        clearResultEntities();
        Marker m = markerEntity();
        if (m == null) {
            return;
        }
        Location base = m.getLocation();

        // The display sits 1.0 above the marker, which is 1.6 above the block base.
        Location vLoc = base.clone().add(0, 1.0, 0);
        ItemDisplay vis = (ItemDisplay) anchorBlock.getWorld().spawnEntity(vLoc, EntityType.ITEM_DISPLAY);
        vis.setPersistent(true);
        vis.setInvulnerable(true);
        vis.setGravity(false);
        vis.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
        vis.setViewRange(0.2f);
        vis.setRotation(0f, 0f);
        vis.setTeleportDuration(1);
        vis.setItemStack(result.clone());
        vis.setInterpolationDelay(0);
        vis.setInterpolationDuration(7);
        // Spawned at almost zero scale. The delayed task below sets the real scale, and the 7-tick
        // interpolation makes the item grow in.
        vis.setTransformation(
            new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(0.0011f, 0.0011f, 0.0011f), new AxisAngle4f()));
        tag(vis, EntityKind.RESULT_VIS, -1);
        resultVisual = vis.getUniqueId();
        // Starts a fast spin that tickResultAnimation then winds down.
        resultSpinScore = 30;

        // Hitbox for taking the result
        Location hLoc = base.clone().add(0, 0.85, 0);
        Interaction hit = (Interaction) anchorBlock.getWorld().spawnEntity(hLoc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        hit.setInteractionWidth(0.3f);
        hit.setInteractionHeight(0.3f);
        hit.setRotation(0f, 0f);
        tag(hit, EntityKind.RESULT_HIT, -1);
        resultHitbox = hit.getUniqueId();

        // Flash glow behind the result, tinted by item rarity
        TextDisplay glow = (TextDisplay) anchorBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
        glow.setPersistent(true);
        glow.setInvulnerable(true);
        glow.setBillboard(Display.Billboard.CENTER);
        glow.setBrightness(new Display.Brightness(15, 15));
        glow.setTextOpacity((byte) 155); 
        glow.setDefaultBackground(false);
        glow.setBackgroundColor(Color.fromARGB(0, 0, 0, 0)); // Fully transparent background
        glow.setSeeThrough(true);
        glow.text(flashParticleText(rarityFlashHex(result)));
        glow.setViewRange(0.3f);
        glow.setRotation(0f, 0f);
        glow.setInterpolationDelay(0);
        glow.setInterpolationDuration(7);
        // Starts at zero scale so the glow grows in with the item.
        glow.setTransformation(
            new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(0f, 0f, 0f), new AxisAngle4f()));
        tag(glow, EntityKind.RESULT_GLOW, -1);
        resultGlow = glow.getUniqueId();

        UUID countDisplayId = null;

        // Only label amounts other than one
        if (result.getAmount() != 1) {
            TextDisplay cnt = (TextDisplay) anchorBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
            cnt.setPersistent(true);
            cnt.setInvulnerable(true);
            cnt.setBillboard(Display.Billboard.CENTER);
            cnt.setBrightness(new Display.Brightness(15, 15));
            cnt.text(Component.text("×" + result.getAmount(), NamedTextColor.WHITE));
            cnt.setViewRange(0.06f);
            cnt.setRotation(0f, 0f);
            cnt.setInterpolationDelay(0);
            cnt.setInterpolationDuration(7);
            cnt.setTransformation(
                new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(0f, 0f, 0f), new AxisAngle4f()));
            tag(cnt, EntityKind.RESULT_COUNT, -1);
            countDisplayId = cnt.getUniqueId();
            resultCountText = countDisplayId;
        }
        // The lambda needs an effectively final copy of the count label ID.
        final UUID countDisplayIdFinal = countDisplayId;

        // Next tick, scale the preview entities up so the change is interpolated
        plugin.getServer().getRegionScheduler().runDelayed(plugin, anchorBlock.getLocation(), task -> {
            // Compared against the live resultVisual field, so a preview cleared or replaced
            // during that tick is left untouched. The glow is read through the current field,
            // while the count label uses the ID captured at spawn.
            if (!vis.getUniqueId().equals(resultVisual)) return; // It is no longer there
            World w = anchorBlock.getWorld();
            
            Entity vEnt = w.getEntity(vis.getUniqueId());
            if (vEnt instanceof ItemDisplay idisp) {
                idisp.setTransformation(
                    new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(0.275f, 0.275f, 0.275f), new AxisAngle4f()));
            }
            
            UUID gId = resultGlow;
            if (gId != null) {
                Entity gEnt = w.getEntity(gId);
                if (gEnt instanceof TextDisplay gd) {
                    gd.setTransformation(
                        new Transformation(new Vector3f(-0.125f, -0.65f, -0.15f), new AxisAngle4f(), new Vector3f(4.50f, 4.50f, 4.50f), new AxisAngle4f()));
                }
            }
            
            if (countDisplayIdFinal != null) {
                Entity cEnt = w.getEntity(countDisplayIdFinal);
                if (cEnt instanceof TextDisplay cd) {
                    cd.setTransformation(
                        new Transformation(new Vector3f(0f, -0.35f, 0f), new AxisAngle4f(), new Vector3f(0.5f, 0.5f, 0.5f), new AxisAngle4f()));
                }
            }
        }, 1L);
        
        // Played at the marker, so the sound comes from the middle of the station.
        anchorBlock.getWorld().playSound(base, Sound.BLOCK_TRIAL_SPAWNER_SPAWN_ITEM_BEGIN, 1f, 2f);
    }

    private void clearResultEntities() {
        // Each entity is removed before its ID is nulled. Resetting the spin score means the next
        // preview starts only from the 30 it is given at spawn.
        removeEntity(resultHitbox);
        removeEntity(resultVisual);
        removeEntity(resultGlow);
        removeEntity(resultCountText);
        resultHitbox = null;
        resultVisual = null;
        resultGlow = null;
        resultCountText = null;
        resultSpinScore = 0;
    }

    private void removeEntity(@Nullable UUID id) {
        if (id == null) {
            return;
        }
        Entity e = anchorBlock.getWorld().getEntity(id);
        if (e != null) {
            e.remove();
        }
    }

    /** Gives the grindstone result and experience to the player, then clears both slots. */
    public void onTakeResult(@NotNull Player player) {
        // The result is recomputed from the current slots rather than reused from the preview, so
        // it always matches what is actually in the slots.
        ItemStack top = getSlotStack(0);
        ItemStack bottom = getSlotStack(1);
        ItemStack res = calculateGrindstoneResult(top, bottom);

        if (res == null || res.isEmpty()) {
            return;
        }

        // Experience is rolled separately for each input, so two enchanted inputs draw two random
        // amounts.
        int expTotal = 0;
        if (top != null) expTotal += calculateExp(top);
        if (bottom != null) expTotal += calculateExp(bottom);

        giveOrDrop(player, res.clone());
        if (expTotal > 0) {
            player.giveExp(expTotal);
            anchorBlock.getWorld().playSound(anchorBlock.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
        }

        // Both slots are emptied even when one held nothing. The refresh window of 7 then confirms
        // the cleared preview on the following ticks.
        setSlotStack(0, null);
        setSlotStack(1, null);
        clearResultEntities();
        lastPreviewResult = null;
        recipeRefreshTicks = 7;

        anchorBlock.getWorld().playSound(anchorBlock.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 1f, 1f);
        anchorBlock.getWorld().playSound(anchorBlock.getLocation(), Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.75f, 0.75f);
    }

    private void giveOrDrop(@NotNull Player player, @NotNull ItemStack stack) {
        PlayerInventory inv = player.getInventory();
        // addItem returns whatever did not fit, and those stacks are dropped at the player's feet
        // so nothing is lost.
        HashMap<Integer, ItemStack> left = inv.addItem(stack);
        for (ItemStack s : left.values()) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            player.getWorld().dropItemNaturally(player.getLocation(), s);
        }
    }

    @Override
    public void remove(boolean dropContents) {
        // The task is cancelled before any entity is removed, so tick cannot run against a
        // half-removed station.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        plugin.stationManager.unregister(this);

        // Contents are dropped before the slot displays are deleted, since the displays are the
        // only place the items are stored. They drop 1.1 above the block centre.
        if (dropContents) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                ItemStack s = getSlotStack(i);
                if (s != null && !s.isEmpty()) {
                    anchorBlock.getWorld().dropItemNaturally(anchorBlock.getLocation().add(0.5, 1.1, 0.5), s.clone());
                }
            }
        }

        for (int i = 0; i < SLOT_COUNT; i++) {
            killCountDisplay(i);
            removeEntity(slotHitbox[i]);
            removeEntity(slotVisual[i]);
        }
        clearResultEntities();
        // The marker goes last, after the entities that reference it.
        if (markerId != null) {
            removeEntity(markerId);
        }
    }

    /**
     * slot must be 0 or 1. An empty hand on an empty slot does nothing. Otherwise the whole held
     * stack is placed, the whole slot stack is taken, or the two are swapped, and every change
     * restarts the cooldown and preview refresh.
     */
    public void onSlotInteract(@NotNull Player player, int slot) {
        if (slotCooldown[slot] > 0) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack inSlot = getSlotStack(slot);

        if (!hand.isEmpty() && (inSlot == null || inSlot.isEmpty())) {
            // place
            setSlotStack(slot, hand.clone());
            player.getInventory().setItemInMainHand(ItemStack.empty());
            applyInteractionCooldown();
            playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
        } else if (hand.isEmpty() && inSlot != null && !inSlot.isEmpty()) {
            // take
            player.getInventory().setItemInMainHand(inSlot.clone());
            setSlotStack(slot, null);
            applyInteractionCooldown();
            playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
        } else if (!hand.isEmpty() && inSlot != null && !inSlot.isEmpty()) {
            // swap
            player.getInventory().setItemInMainHand(inSlot.clone());
            setSlotStack(slot, hand.clone());
            applyInteractionCooldown();
            playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
        }
    }

    private void playSlotSound(Sound sound, float volume, float pitch) {
        anchorBlock.getWorld().playSound(anchorBlock.getLocation(), sound, volume, pitch);
    }

    public void onSlotAttack(@NotNull Player player, int slot) {
        // Punching a filled slot drops its stack at the player rather than at the block.
        if (slotCooldown[slot] > 0) return;
        ItemStack inSlot = getSlotStack(slot);
        if (inSlot != null && !inSlot.isEmpty()) {
            anchorBlock.getWorld().dropItemNaturally(player.getLocation(), inSlot.clone());
            setSlotStack(slot, null);
            applyInteractionCooldown();
            playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
        }
    }

    public void onResultAttack(@NotNull Player player) {
        // Ignored unless a preview is shown. Each hit adds 15 to the spin score, so one hit on a
        // settled preview at score 3 makes 18, giving a 22-degree turn on the next tick.
        if (resultVisualEntity() == null) return;
        resultSpinScore += 15;
    }

    /**
     * Rebuilds a station around an existing marker after a reload. Only entities within 2.5 blocks
     * that carry this marker's UUID are adopted, and malformed kinds or out-of-range slot indexes
     * are skipped.
     */
    public static void recoverFromMarker(HoloStations plugin, Marker marker, @NotNull Block grindstone) {
        GrindstoneStation st = new GrindstoneStation(plugin, grindstone);
        st.markerId = marker.getUniqueId();
        String midStr = marker.getUniqueId().toString();
        Location center = marker.getLocation();
        for (Entity e : marker.getWorld().getNearbyEntities(center, 2.5, 2.5, 2.5)) {
            String sid = e.getPersistentDataContainer().get(plugin.keys.stationMarker, PersistentDataType.STRING);
            if (sid == null || !midStr.equals(sid)) {
                continue;
            }
            String ek = e.getPersistentDataContainer().get(plugin.keys.entityKind, PersistentDataType.STRING);
            if (ek == null) {
                continue;
            }
            EntityKind kind;
            try {
                kind = EntityKind.valueOf(ek);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            switch (kind) {
                case SLOT_HIT -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < SLOT_COUNT) {
                        st.slotHitbox[idx] = e.getUniqueId();
                    }
                }
                case SLOT_VIS -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < SLOT_COUNT) {
                        st.slotVisual[idx] = e.getUniqueId();
                    }
                }
                case SLOT_COUNT -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < SLOT_COUNT) {
                        st.slotCountDisplay[idx] = e.getUniqueId();
                    }
                }
                // Old preview entities are deleted rather than adopted. Because recipeRefreshTicks
                // starts at 0, no preview appears again until the next slot change.
                case RESULT_HIT, RESULT_VIS, RESULT_GLOW, RESULT_COUNT -> e.remove();
                default -> {
                }
            }
        }
        // Registered and started in the same order as tryCreate, but without the chunk-cap check.
        plugin.stationManager.register(st);
        st.startTicking();
    }
}
