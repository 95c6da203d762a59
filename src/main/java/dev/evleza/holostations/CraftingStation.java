/*
 * Turns a placed crafting table into an in-world 3×3 crafting grid built from entities: a marker
 * anchor, nine flat interaction hitboxes with item displays as slots, a direction arrow, and
 * result preview entities above the block. The item displays themselves hold the slot contents.
 * Slot clicks change those displays and set a short countdown, during which the per-tick region
 * task recomputes the recipe preview through Bukkit.craftItemResult. Every spawned entity carries
 * persistent tags for its kind, its station's marker UUID and its slot index, which
 * recoverFromMarker reads to rebuild the UUID arrays after a reload. Instances come only from
 * tryCreate and recoverFromMarker, which both register the station before ticking starts.
 */
package dev.evleza.holostations;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemCraftResult;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds only entity UUIDs, never entity references, and resolves each one through the table's
 * world on every use, so an unloaded or removed entity simply reads as null.
 */
public final class CraftingStation implements DynamicStation {

    /**
     * Parses the JSON component variants tried in flashParticleText.
     */
    private static final GsonComponentSerializer GSON_COMPONENT = GsonComponentSerializer.gson();
    /**
     * Slot 1 is the middle cell of the first row (right 0.5, forward 0.6875), the cell the
     * direction arrow sits on.
     */
    private static final int DIRECTION_ARROW_SLOT = 1;

    /** Desplazamiento (derecha, arriba, adelante) de cada casilla respecto al origen de la rejilla. */
    private static final double[][] SLOT_RIGHT_UP_FORWARD = {
        {0.6875, 1.0, 0.6875}, {0.5, 1.0, 0.6875}, {0.3125, 1.0, 0.6875},
        {0.6875, 1.0, 0.5}, {0.5, 1.0, 0.5}, {0.3125, 1.0, 0.5},
        {0.6875, 1.0, 0.3125}, {0.5, 1.0, 0.3125}, {0.3125, 1.0, 0.3125}};

    private final HoloStations plugin;
    private final Block tableBlock;

    /** Marker level del bloque (un solo ancla por mesa). */
    @Nullable
    private UUID markerId;

    /**
     * Per-slot UUIDs of the Interaction hitboxes; entries stay null after recovery when no tagged
     * entity is found, which makes recovery purge the station.
     */
    private final UUID[] slotHitbox = new UUID[9];
    private final UUID[] slotVisual = new UUID[9];
    /**
     * Null for any slot holding one item or fewer, because refreshSlotCountDisplay only spawns a
     * label for amounts above one.
     */
    private final UUID[] slotCountDisplay = new UUID[9];
    /**
     * Ticks left before a slot accepts clicks again; counted down in tick only while a player is
     * nearby.
     */
    private final int[] slotCooldown = new int[9];

    /**
     * Number of upcoming ticks in which tick recomputes the preview: 9 after a slot change, 7
     * after taking a result, 0 otherwise.
     */
    private int recipeRefreshTicks;
    /**
     * Extra degrees the result spins per tick: 30 on spawn, raised by 15 on attack while at most
     * 25, decayed by one per tick while at least 4.
     */
    private int resultSpinScore;
    @Nullable
    private UUID resultHitbox;
    @Nullable
    private UUID resultVisual;
    @Nullable
    private UUID resultGlow;
    @Nullable
    private UUID resultCountText;
    @Nullable
    private UUID directionIndicator;

    @Nullable
    private ScheduledTask tickTask;

    /**
     * Last previewed result, compared in updateRecipePreview to skip respawning the preview when
     * nothing changed; null forces a respawn.
     */
    @Nullable
    private ItemStack lastPreviewResult;

    /**
     * Private, so every station is set up by tryCreate or recoverFromMarker, which spawn or gather
     * its entities before registering.
     */
    private CraftingStation(HoloStations plugin, Block tableBlock) {
        this.plugin = plugin;
        this.tableBlock = tableBlock;
        Arrays.fill(slotCountDisplay, null);
        Arrays.fill(slotCooldown, 0);
    }

    /**
     * Snaps a player's yaw to one of four grid facings after wrapping it into [-180, 180].
     * Example: 370 wraps to 10 and returns 180; 100 returns -90; 170 or -170 returns 0; -90 falls
     * through to 90. Boundary values go to the higher band, so exactly 45 returns -90.
     */
    public static float rotationFromPlayerYaw(float playerYaw) {
        float y = playerYaw;
        while (y > 180f) {
            y -= 360f;
        }
        while (y < -180f) {
            y += 360f;
        }
        if (y >= -45f && y < 45f) {
            return 180f;
        }
        if (y >= 45f && y < 135f) {
            return -90f;
        }
        if (y >= 135f || y < -135f) {
            return 0f;
        }
        return 90f;
    }

    /**
     * Returns null when the block is not a crafting table or already has a station. It also
     * returns null when the chunk already holds 16 stations; in that case the table is removed (and
     * dropped as an item unless the placer is in creative) and the placer is told. Entities are
     * spawned before the station is registered and starts ticking.
     */
    @Nullable
    public static CraftingStation tryCreate(@NotNull HoloStations plugin, @NotNull Block table, @NotNull Player placer) {
        // Only crafting tables become stations; anything else yields null with no side effects.
        if (table.getType() != Material.CRAFTING_TABLE) {
            return null;
        }
        StationManager mgr = plugin.stationManager;
        // A block that already has a station is left alone rather than getting a second set of
        // entities.
        if (mgr.getByBlock(table) != null) {
            return null;
        }
        // Over the per-chunk limit the table is removed instead of staying as a plain table; both
        // branches clear the block, but only non-creative placers get the table back as a dropped
        // item.
        if (mgr.countStationsInChunk(table.getChunk()) >= StationManager.MAX_PER_CHUNK) {
            placer.sendMessage(Component.text("Hay demasiadas mesas de trabajo dinámicas en este chunk.", NamedTextColor.RED));
            if (placer.getGameMode() != GameMode.CREATIVE) {
                table.setType(Material.AIR);
                table.getWorld().dropItemNaturally(table.getLocation().add(0.5, 0.5, 0.5), new ItemStack(Material.CRAFTING_TABLE));
            } else {
                table.setType(Material.AIR);
            }
            return null;
        }
        // The grid is oriented by the placer's snapped facing, not by any block state.
        float yaw = rotationFromPlayerYaw(placer.getLocation().getYaw());
        CraftingStation station = new CraftingStation(plugin, table);
        station.spawnEntities(placer.getWorld(), yaw);
        mgr.register(station);
        station.startTicking();
        return station;
    }

    /**
     * Horizontal centre of the block at its bottom Y; offsets are measured from here.
     */
    @NotNull
    private Location originXZ() {
        World w = tableBlock.getWorld();
        return new Location(w, tableBlock.getX() + 0.5, tableBlock.getY(), tableBlock.getZ() + 0.5);
    }

    @NotNull
    private static Location offset(@NotNull Location origin, float yawDeg, double right, double up, double forward) {
        double rad = Math.toRadians(yawDeg);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double dx = cos * right - sin * forward;
        double dz = sin * right + cos * forward;
        Location l = origin.clone().add(dx, up, dz);
        l.setYaw(yawDeg);
        l.setPitch(90f);
        return l;
    }

    private void spawnEntities(World world, float yaw) {
        Location origin = originXZ();
        // Grid origin is the rotated block corner, so the slot offsets in SLOT_RIGHT_UP_FORWARD
        // span the top face. At yaw 0 it is the block's corner (x, y, z), and the marker at (0.5,
        // 0.6, 0.5) from it lands at (x+0.5, y+0.6, z+0.5); at yaw 90 the two rotations cancel the
        // same way, leaving the marker centred again.
        Location gridOrigin = offset(origin, yaw, -0.5, 0, -0.5);

        Location markerLoc = offset(gridOrigin, yaw, 0.5, 0.6, 0.5);
        Marker marker = (Marker) world.spawnEntity(markerLoc, EntityType.MARKER);
        marker.setPersistent(true);
        // markerId must be set before tag is called, so this marker and every later entity get the
        // stationMarker tag that recovery matches on.
        markerId = marker.getUniqueId();
        tag(marker, EntityKind.MARKER, -1);
        // Stores the table's block key on the marker so the anchor can be tied back to its block.
        marker.getPersistentDataContainer().set(plugin.keys.anchorBlock, PersistentDataType.STRING, StationManager.blockKey(tableBlock));

        for (int i = 0; i < 9; i++) {
            double[] ru = SLOT_RIGHT_UP_FORWARD[i];
            Location sl = offset(gridOrigin, yaw, ru[0], ru[1], ru[2]);

            // Each slot gets a flat hitbox and an item display at the same point; the display's
            // ItemStack is the slot's storage.
            Interaction hit = (Interaction) world.spawnEntity(sl, EntityType.INTERACTION);
            hit.setPersistent(true);
            hit.setInvulnerable(true);
            // Width 0.1875 equals the slot spacing, so neighbouring hitboxes touch without
            // overlapping; the 0.001 height keeps them a thin layer on the table top.
            hit.setInteractionWidth(0.1875f);
            hit.setInteractionHeight(0.001f);
            hit.setRotation(yaw, 90f);
            tag(hit, EntityKind.SLOT_HIT, i);
            slotHitbox[i] = hit.getUniqueId();

            ItemDisplay disp = (ItemDisplay) world.spawnEntity(sl.clone(), EntityType.ITEM_DISPLAY);
            disp.setPersistent(true);
            disp.setInvulnerable(true);
            disp.setGravity(false);
            disp.setSilent(true);
            disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // A very small view range so slot items render only for players close to the table.
            disp.setViewRange(0.1f);
            disp.setRotation(yaw, 90f);
            // Scales the item to 0.15 so it fits inside one grid cell.
            disp.setTransformation(new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(0.15f, 0.15f, 0.15f),
                new AxisAngle4f()));
            tag(disp, EntityKind.SLOT_VIS, i);
            slotVisual[i] = disp.getUniqueId();
        }

        // The arrow is first spawned on slot 1 and then moved and reshaped by
        // fixDirectionIndicatorPose.
        double[] ruArrow = SLOT_RIGHT_UP_FORWARD[DIRECTION_ARROW_SLOT];
        Location dirLoc = offset(gridOrigin, yaw, ruArrow[0], ruArrow[1], ruArrow[2]);
        TextDisplay arrow = (TextDisplay) world.spawnEntity(dirLoc, EntityType.TEXT_DISPLAY);
        arrow.setPersistent(true);
        arrow.setInvulnerable(true);
        arrow.setGravity(false);
        arrow.setSeeThrough(true);
        arrow.text(Component.text("↑", TextColor.color(0x4A2B18)));
        tag(arrow, EntityKind.DIR_ARROW, -1);
        directionIndicator = arrow.getUniqueId();
        fixDirectionIndicatorPose();
    }

    /**
     * Matriz de transformación fija de la flecha de dirección; se coloca sobre el
     * {@link EntityKind#SLOT_HIT} de la casilla 1 con un pequeño offset Y.
     */
    private static final Matrix4f DATAPACK_DIR_ARROW_MATRIX = new Matrix4f(
        -0.5f, 0.0f, 0.0f, 0.006f,
        0.0f, 0.5f, 0.0f, -0.445f,
        0.0f, 0.0f, -0.5f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f);

    /**
     * Pins the arrow 0.025 above the slot-1 hitbox with that hitbox's yaw, a fixed billboard, a
     * transparent background and the constant matrix. It returns quietly if the arrow, the slot-1
     * id or its entity is missing. Both spawning and recovery call it, so a recovered arrow is
     * re-posed with the same values.
     */
    private void fixDirectionIndicatorPose() {
        UUID did = directionIndicator;
        if (did == null) {
            return;
        }
        Entity ent = tableBlock.getWorld().getEntity(did);
        if (!(ent instanceof TextDisplay arrow)) {
            return;
        }
        UUID cid = slotHitbox[DIRECTION_ARROW_SLOT];
        if (cid == null) {
            return;
        }
        Entity anchorHit = tableBlock.getWorld().getEntity(cid);
        if (anchorHit == null) {
            return;
        }
        Location base = anchorHit.getLocation().clone().add(0.0, 0.025, 0.0);
        arrow.setDefaultBackground(false);
        arrow.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        arrow.teleportAsync(base);
        arrow.setBillboard(Display.Billboard.FIXED);
        arrow.setRotation(base.getYaw(), 90f);
        arrow.setInterpolationDelay(0);
        // Passes a new Matrix4f copied from the shared constant, so the entity never gets the
        // static instance.
        arrow.setTransformationMatrix(new Matrix4f(DATAPACK_DIR_ARROW_MATRIX));
        arrow.text(Component.text("↑", TextColor.color(0x4A2B18)));
    }

    /**
     * Writes the persistent tags read by kindOf and recoverFromMarker: the kind name always, the
     * marker UUID only once markerId is set, and the slot index only for slot ≥ 0, with -1 meaning
     * no slot.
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
        return tableBlock.getWorld().getEntity(markerId) instanceof Marker m ? m : null;
    }

    private void startTicking() {
        // Runs tick on the region that owns the table's location every tick, starting one tick
        // after scheduling; the handle is kept so remove can cancel it.
        tickTask = plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, tableBlock.getLocation(), t -> tick(), 1L, 1L);
    }

    private void tick() {
        // The block check comes before the player check, so a broken or replaced table tears the
        // station down and drops its contents even when no one is nearby.
        if (!tableBlock.getType().equals(Material.CRAFTING_TABLE)) {
            remove(true);
            return;
        }
        // With no non-spectator player in range, cooldowns, preview refresh and spin all pause.
        if (!anyPlayerNearby()) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            if (slotCooldown[i] > 0) {
                slotCooldown[i]--;
            }
        }
        // The preview is recomputed on each tick of the countdown; updateRecipePreview skips
        // respawning when the result is unchanged, so repeated calls are cheap.
        if (recipeRefreshTicks > 0) {
            updateRecipePreview(null);
            recipeRefreshTicks--;
        }
        tickResultAnimation();
    }

    /**
     * Compares squared distances from the block centre against BLOCK_TICK_DISTANCE squared to
     * avoid a square root; spectators never count.
     */
    private boolean anyPlayerNearby() {
        Location c = tableBlock.getLocation().add(0.5, 0.5, 0.5);
        double r = StationManager.BLOCK_TICK_DISTANCE, rs = r * r;
        for (Player p : tableBlock.getWorld().getPlayers()) {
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
     * Spins the result 4 degrees per tick plus resultSpinScore while that score is at least 4.
     * Example: right after spawning at 30 the first tick turns 34 degrees, and the boost decays
     * through 29, 28 and so on down to 4, which is 27 boosted ticks before only the base 4 degrees
     * remain.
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
        yaw = normalizeYaw(yaw);
        loc.setYaw(yaw);
        // Pitch is reset to 0 so the preview stays upright while its yaw changes.
        loc.setPitch(0f);
        vis.teleportAsync(loc);
    }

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

    /**
     * Builds a text component for the flash sprite of the particles atlas tinted with the given
     * hex colour, trying two JSON shapes in order. The first that deserializes to a non-null
     * component wins; parse errors are swallowed and an empty component is returned when both
     * fail.
     */
    private static Component flashParticleText(String hexRgbNoHash) {
        String color = "#" + hexRgbNoHash;
        String[] jsons = {
            "{\"type\":\"object\",\"object\":\"atlas\",\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\"" + color + "\"}",
            "{\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\"" + color + "\"}"
        };
        for (String json : jsons) {
            try {
                Component c = GSON_COMPONENT.deserialize(json);
                if (c != null) {
                    return c;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return Component.empty();
    }

    /**
     * Maps the item's explicit rarity to a tint: uncommon yellow, rare cyan, epic magenta,
     * anything else or no rarity set gives FCFCFC.
     */
    private static String rarityFlashHex(ItemStack result) {
        ItemMeta meta = result.getItemMeta();
        if (meta != null && meta.hasRarity()) {
            return switch (meta.getRarity()) {
                case UNCOMMON -> "FCFC54";
                case RARE -> "54FCFC";
                case EPIC -> "FC54FC";
                default -> "FCFCFC";
            };
        }
        return "FCFCFC";
    }

    @Override
    @NotNull
    public Block getAnchorBlock() {
        return tableBlock;
    }

    @NotNull
    public Block getTableBlock() {
        return tableBlock;
    }

    @Override
    @NotNull
    public UUID getMarkerId() {
        // Only valid after spawnEntities or recoverFromMarker has set the marker.
        if (markerId == null) {
            throw new IllegalStateException("marker not spawned");
        }
        return markerId;
    }

    @Nullable
    public EntityKind kindOf(Entity entity) {
        // Returns null for untagged entities and for stored names that no longer match an
        // EntityKind constant.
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

    /**
     * The slot must be 0..8; no bounds check is done here.
     */
    public int slotCooldown(int slot) {
        return slotCooldown[slot];
    }

    public void setSlotCooldown(int slot, int ticks) {
        slotCooldown[slot] = ticks;
    }

    /**
     * Called after every slot change: schedules 9 preview refresh ticks, locks all nine slots for
     * 5 ticks, removes the current preview, and clears lastPreviewResult so the next refresh
     * respawns it even if the recipe result is the same. It then rebuilds every slot's count
     * label.
     */
    public void applyInteractionCooldown() {
        recipeRefreshTicks = 9;
        Arrays.fill(slotCooldown, 5);
        clearResultEntities();
        lastPreviewResult = null;
        for (int i = 0; i < 9; i++) {
            refreshSlotCountDisplay(i);
        }
    }

    @Nullable
    private Interaction resultHitboxEntity() {
        if (resultHitbox == null) {
            return null;
        }
        // Null when no result hitbox exists, the entity isn't loaded, or it is not an Interaction.
        return tableBlock.getWorld().getEntity(resultHitbox) instanceof Interaction i ? i : null;
    }

    @Nullable
    private ItemDisplay resultVisualEntity() {
        if (resultVisual == null) {
            return null;
        }
        return tableBlock.getWorld().getEntity(resultVisual) instanceof ItemDisplay d ? d : null;
    }

    @Nullable
    private ItemDisplay slotVisualEntity(int slot) {
        UUID id = slotVisual[slot];
        if (id == null) {
            return null;
        }
        return tableBlock.getWorld().getEntity(id) instanceof ItemDisplay d ? d : null;
    }

    @Nullable
    public ItemStack getSlotStack(int slot) {
        // Reads the slot contents straight from its item display; null means the display entity is
        // missing, not that the slot is empty.
        ItemDisplay d = slotVisualEntity(slot);
        return d == null ? null : d.getItemStack();
    }

    public void setSlotStack(int slot, @Nullable ItemStack stack) {
        ItemDisplay d = slotVisualEntity(slot);
        if (d != null) {
            // Null or empty input stores ItemStack.empty(); otherwise a clone is stored so the
            // caller's stack is not shared with the display. A missing display makes the call a
            // no-op.
            d.setItemStack(stack == null || stack.isEmpty() ? ItemStack.empty() : stack.clone());
            refreshSlotCountDisplay(slot);
        }
    }

    @NotNull
    public ItemStack[] readMatrix() {
        ItemStack[] m = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            ItemStack s = getSlotStack(i);
            m[i] = s == null || s.isEmpty() ? ItemStack.empty() : s.clone();
        }
        return m;
    }

    /**
     * Entries past the array's end are treated as empty and extra entries beyond nine are ignored.
     */
    private void writeMatrix(@NotNull ItemStack[] matrix) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = i < matrix.length ? matrix[i] : ItemStack.empty();
            setSlotStack(i, s == null || s.isEmpty() ? null : s);
        }
    }

    /** Recrea el texto de cantidad sobre la casilla si contiene más de un ítem. */
    private void refreshSlotCountDisplay(int slot) {
        // The old label is always removed first, so a slot never has more than one; a new one is
        // spawned 0.11 above the item only for amounts above one, e.g. 5 items shows "×5".
        killCountDisplay(slot);
        ItemDisplay vis = slotVisualEntity(slot);
        if (vis == null) {
            return;
        }
        ItemStack st = vis.getItemStack();
        if (st.isEmpty() || st.getAmount() <= 1) {
            return;
        }
        Location at = vis.getLocation().add(0.0, 0.11, 0.0);
        TextDisplay td = (TextDisplay) tableBlock.getWorld().spawnEntity(at, EntityType.TEXT_DISPLAY);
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
        // The id is cleared before the lookup so a stale id is dropped even when the entity is not
        // loaded.
        slotCountDisplay[slot] = null;
        if (id != null) {
            Entity e = tableBlock.getWorld().getEntity(id);
            if (e != null) {
                e.remove();
            }
        }
    }

    /**
     * Computes the current grid's result, using the player-aware overload when a player is given
     * (tick passes null). An empty result clears the preview; a result similar to the last one
     * with the same amount leaves the existing entities, and their spin, untouched.
     */
    public void updateRecipePreview(@Nullable Player forPlayer) {
        ItemStack[] matrix = readMatrix();
        ItemCraftResult craft = forPlayer != null
            ? Bukkit.craftItemResult(matrix, tableBlock.getWorld(), forPlayer)
            : Bukkit.craftItemResult(matrix, tableBlock.getWorld());
        ItemStack res = craft.getResult();
        if (res.isEmpty()) {
            clearResultEntities();
            lastPreviewResult = null;
            return;
        }
        if (lastPreviewResult != null && lastPreviewResult.isSimilar(res) && lastPreviewResult.getAmount() == res.getAmount()) {
            return;
        }
        spawnOrUpdateResultPreview(res);
        lastPreviewResult = res.clone();
    }

    /**
     * Always replaces the whole preview and does nothing if the marker is missing. The item
     * display, glow and count label sit 1.0 above the marker and the 0.3×0.3 hitbox 0.85 above it.
     * They spawn at near-zero scale and a task one tick later sets their full transformation,
     * which the 7-tick interpolation turns into a grow-in.
     */
    private void spawnOrUpdateResultPreview(@NotNull ItemStack result) {
        clearResultEntities();
        Marker m = markerEntity();
        if (m == null) {
            return;
        }
        Location base = m.getLocation();
        Location vLoc = base.clone().add(0, 1.0, 0);
        ItemDisplay vis = (ItemDisplay) tableBlock.getWorld().spawnEntity(vLoc, EntityType.ITEM_DISPLAY);
        vis.setPersistent(true);
        vis.setInvulnerable(true);
        vis.setGravity(false);
        vis.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
        vis.setViewRange(0.2f);
        vis.setRotation(0f, 0f);
        // A one-tick teleport duration smooths the per-tick yaw teleports done by
        // tickResultAnimation.
        vis.setTeleportDuration(1);
        vis.setItemStack(result.clone());
        vis.setInterpolationDelay(0);
        vis.setInterpolationDuration(7);
        vis.setTransformation(new Transformation(
            new Vector3f(),
            new AxisAngle4f(),
            new Vector3f(0.0011f, 0.0011f, 0.0011f),
            new AxisAngle4f()));
        tag(vis, EntityKind.RESULT_VIS, -1);
        UUID visId = vis.getUniqueId();
        resultVisual = visId;
        // Starts the extra spin used by tickResultAnimation for the entrance.
        resultSpinScore = 30;

        Location hLoc = base.clone().add(0, 0.85, 0);
        Interaction hit = (Interaction) tableBlock.getWorld().spawnEntity(hLoc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        hit.setInteractionWidth(0.3f);
        hit.setInteractionHeight(0.3f);
        hit.setRotation(0f, 0f);
        tag(hit, EntityKind.RESULT_HIT, -1);
        resultHitbox = hit.getUniqueId();

        TextDisplay glow = (TextDisplay) tableBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
        glow.setPersistent(true);
        glow.setInvulnerable(true);
        glow.setBillboard(Display.Billboard.CENTER);
        glow.setBrightness(new Display.Brightness(15, 15));
        glow.setTextOpacity((byte) 155);
        glow.setDefaultBackground(false);
        glow.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        glow.setSeeThrough(true);
        glow.text(flashParticleText(rarityFlashHex(result)));
        glow.setViewRange(0.3f);
        glow.setRotation(0f, 0f);
        glow.setInterpolationDelay(0);
        glow.setInterpolationDuration(7);
        glow.setTransformation(new Transformation(
            new Vector3f(),
            new AxisAngle4f(),
            new Vector3f(0f, 0f, 0f),
            new AxisAngle4f()));
        tag(glow, EntityKind.RESULT_GLOW, -1);
        UUID glowId = glow.getUniqueId();
        resultGlow = glowId;

        UUID countDisplayId = null;
        // The count label exists only when the result amount is not one.
        if (result.getAmount() != 1) {
            TextDisplay cnt = (TextDisplay) tableBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
            cnt.setPersistent(true);
            cnt.setInvulnerable(true);
            cnt.setBillboard(Display.Billboard.CENTER);
            cnt.setBrightness(new Display.Brightness(15, 15));
            cnt.text(Component.text("×" + result.getAmount(), NamedTextColor.WHITE));
            cnt.setViewRange(0.06f);
            cnt.setRotation(0f, 0f);
            cnt.setInterpolationDelay(0);
            cnt.setInterpolationDuration(7);
            cnt.setTransformation(new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(0f, 0f, 0f),
                new AxisAngle4f()));
            tag(cnt, EntityKind.RESULT_COUNT, -1);
            countDisplayId = cnt.getUniqueId();
            resultCountText = countDisplayId;
        }
        final UUID countDisplayIdFinal = countDisplayId;

        // Captured UUIDs are compared against the current fields, so if the preview was cleared or
        // replaced before this task runs, the stale task changes nothing.
        plugin.getServer().getRegionScheduler().runDelayed(plugin, tableBlock.getLocation(), task -> {
            if (!visId.equals(resultVisual)) {
                return;
            }
            World w = tableBlock.getWorld();
            Entity vEnt = w.getEntity(visId);
            if (vEnt instanceof ItemDisplay idisp) {
                idisp.setTransformation(new Transformation(
                    new Vector3f(),
                    new AxisAngle4f(),
                    new Vector3f(0.275f, 0.275f, 0.275f),
                    new AxisAngle4f()));
            }
            if (glowId.equals(resultGlow)) {
                Entity gEnt = w.getEntity(glowId);
                if (gEnt instanceof TextDisplay gd) {
                    gd.setTransformation(new Transformation(
                        new Vector3f(-0.125f, -0.65f, -0.15f),
                        new AxisAngle4f(),
                        new Vector3f(4.5f, 4.5f, 4.5f),
                        new AxisAngle4f()));
                }
            }
            if (countDisplayIdFinal != null && countDisplayIdFinal.equals(resultCountText)) {
                Entity cEnt = w.getEntity(countDisplayIdFinal);
                if (cEnt instanceof TextDisplay cd) {
                    cd.setTransformation(new Transformation(
                        new Vector3f(0f, -0.35f, 0f),
                        new AxisAngle4f(),
                        new Vector3f(0.5f, 0.5f, 0.5f),
                        new AxisAngle4f()));
                }
            }
        }, 1L);

        tableBlock.getWorld().playSound(base, Sound.BLOCK_TRIAL_SPAWNER_SPAWN_ITEM_BEGIN, 1f, 2f);
    }

    /**
     * Removes all four result entities, nulls their ids and resets the spin, leaving the station
     * with no preview.
     */
    private void clearResultEntities() {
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
        // No-op for a null id or an entity that is not currently loaded.
        if (id == null) {
            return;
        }
        Entity e = tableBlock.getWorld().getEntity(id);
        if (e != null) {
            e.remove();
        }
    }

    /**
     * Recomputes the craft with the player instead of trusting the preview, and returns early on
     * an empty result. The result goes to the player first, then the resulting matrix is written
     * back and overflow items are dropped on the table. Clearing the preview and setting 7 refresh
     * ticks lets the next ticks show a new result if ingredients remain.
     */
    public void onTakeResult(@NotNull Player player) {
        ItemStack[] matrix = readMatrix();
        ItemCraftResult craft = Bukkit.craftItemResult(matrix, tableBlock.getWorld(), player);
        ItemStack out = craft.getResult();
        if (out.isEmpty()) {
            return;
        }
        giveOrDrop(player, out.clone());
        writeMatrix(craft.getResultingMatrix());
        for (ItemStack overflow : craft.getOverflowItems()) {
            if (overflow != null && !overflow.isEmpty()) {
                dropAtTable(overflow);
            }
        }
        clearResultEntities();
        lastPreviewResult = null;
        recipeRefreshTicks = 7;
        applySlotUpdatesFromMatrix();
        tableBlock.getWorld().playSound(tableBlock.getLocation(), Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.75f, 0.75f);
        tableBlock.getWorld().playSound(tableBlock.getLocation(), Sound.ITEM_BUNDLE_REMOVE_ONE, 0.5f, 1f);
    }

    private void applySlotUpdatesFromMatrix() {
        // Tras writeMatrix ya reflejamos el matriz en el UI; solo confirmar apariencia (cantidad).
        for (int i = 0; i < 9; i++) {
            refreshSlotCountDisplay(i);
        }
    }

    /**
     * addItem returns what did not fit; each leftover is dropped at the player's position.
     */
    private void giveOrDrop(@NotNull Player player, @NotNull ItemStack stack) {
        PlayerInventory inv = player.getInventory();
        HashMap<Integer, ItemStack> left = inv.addItem(stack);
        for (ItemStack s : left.values()) {
            if (s != null && !s.isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), s);
            }
        }
    }

    private void dropAtTable(@NotNull ItemStack stack) {
        // Drops items 1.1 above the block's bottom centre, just over the table top.
        tableBlock.getWorld().dropItemNaturally(tableBlock.getLocation().add(0.5, 1.1, 0.5), stack);
    }

    @Override
    public void remove(boolean dropContents) {
        // The tick task is cancelled first so tick cannot run again during teardown.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        plugin.stationManager.unregister(this);
        // Slot contents must be read before their displays are removed below, since the displays
        // are the only place they are stored.
        if (dropContents) {
            for (int i = 0; i < 9; i++) {
                ItemStack s = getSlotStack(i);
                if (s != null && !s.isEmpty()) {
                    dropAtTable(s.clone());
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            killCountDisplay(i);
            removeEntity(slotHitbox[i]);
            removeEntity(slotVisual[i]);
        }
        clearResultEntities();
        removeEntity(directionIndicator);
        directionIndicator = null;
        if (markerId != null) {
            removeEntity(markerId);
        }
    }

    /**
     * Ignores clicks on a cooling slot. Hand full and slot empty adds one item, or the whole stack
     * when sneaking; hand empty and slot full takes one into the hand, or drops the whole stack
     * when sneaking. Both full: a matching item without sneaking stacks, otherwise hand and slot
     * swap. Both empty does nothing.
     */
    public void onSlotInteract(@NotNull Player player, int slot) {
        if (slotCooldown[slot] > 0) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack inSlot = getSlotStack(slot);
        boolean sneak = player.isSneaking();

        if (!hand.isEmpty() && (inSlot == null || inSlot.isEmpty())) {
            if (!sneak) {
                addOneFromHand(player, slot);
            } else {
                addAllFromHand(player, slot);
            }
            return;
        }
        if (hand.isEmpty() && inSlot != null && !inSlot.isEmpty()) {
            if (!sneak) {
                takeOneToHand(player, slot);
            } else {
                takeAllDrop(player, slot);
            }
            return;
        }
        if (!hand.isEmpty() && inSlot != null && !inSlot.isEmpty()) {
            if (hand.isSimilar(inSlot) && !sneak) {
                tryStackFromHand(player, slot, hand, inSlot);
                return;
            }
            swapHandAndSlot(player, slot, hand, inSlot);
        }
    }

    private void tryStackFromHand(@NotNull Player player, int slot, @NotNull ItemStack hand, @NotNull ItemStack inSlot) {
        // The limit is the smaller of the two max stack sizes; a full slot falls back to a swap,
        // so a slot of 64 dirt and a hand of 10 dirt end as a slot of 10 and a hand of 64.
        int max = Math.min(hand.getMaxStackSize(), inSlot.getMaxStackSize());
        if (inSlot.getAmount() >= max) {
            swapHandAndSlot(player, slot, hand, inSlot);
            return;
        }
        addOneFromHand(player, slot);
    }

    /**
     * Rereads the main hand instead of using the caller's stack. It does nothing when the slot
     * holds a different item or is already full. After moving one item it decrements the held
     * stack and clears the hand explicitly once it reaches zero.
     */
    private void addOneFromHand(@NotNull Player player, int slot) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            return;
        }
        ItemStack cur = getSlotStack(slot);
        ItemStack one = hand.clone();
        one.setAmount(1);
        if (cur == null || cur.isEmpty()) {
            setSlotStack(slot, one);
        } else {
            if (!cur.isSimilar(hand)) {
                return;
            }
            if (cur.getAmount() >= cur.getMaxStackSize()) {
                return;
            }
            cur.setAmount(cur.getAmount() + 1);
            setSlotStack(slot, cur);
        }
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) {
            player.getInventory().setItemInMainHand(ItemStack.empty());
        }
        applyInteractionCooldown();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    /**
     * Moves the entire held stack into the slot; onSlotInteract calls it only when the slot is
     * empty.
     */
    private void addAllFromHand(@NotNull Player player, int slot) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            return;
        }
        setSlotStack(slot, hand.clone());
        player.getInventory().setItemInMainHand(ItemStack.empty());
        applyInteractionCooldown();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    /**
     * Requires an empty main hand, so the single item always has somewhere to go; taking the last
     * item empties the slot.
     */
    private void takeOneToHand(@NotNull Player player, int slot) {
        ItemStack cur = getSlotStack(slot);
        if (cur == null || cur.isEmpty()) {
            return;
        }
        ItemStack give = cur.clone();
        give.setAmount(1);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!hand.isEmpty()) {
            return;
        }
        player.getInventory().setItemInMainHand(give);
        cur = cur.clone();
        cur.setAmount(cur.getAmount() - 1);
        if (cur.getAmount() <= 0) {
            setSlotStack(slot, null);
        } else {
            setSlotStack(slot, cur);
        }
        applyInteractionCooldown();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
    }

    /**
     * Drops the slot's whole stack at the player's feet and empties the slot; unlike the other
     * slot actions it plays no sound.
     */
    private void takeAllDrop(@NotNull Player player, int slot) {
        ItemStack cur = getSlotStack(slot);
        if (cur == null || cur.isEmpty()) {
            return;
        }
        player.getWorld().dropItemNaturally(player.getLocation(), cur.clone());
        setSlotStack(slot, null);
        applyInteractionCooldown();
    }

    /**
     * Both stacks are cloned, so the hand and the slot never share an instance after the swap.
     */
    private void swapHandAndSlot(@NotNull Player player, int slot, @NotNull ItemStack hand, @NotNull ItemStack inSlot) {
        player.getInventory().setItemInMainHand(inSlot.clone());
        setSlotStack(slot, hand.clone());
        applyInteractionCooldown();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    private void playSlotSound(Sound sound, float volume, float pitch) {
        tableBlock.getWorld().playSound(tableBlock.getLocation(), sound, volume, pitch);
    }

    /**
     * Left-click drops items at the player rather than into the inventory: one item normally, the
     * whole stack when sneaking. Cooling or empty slots are ignored.
     */
    public void onSlotAttack(@NotNull Player player, int slot) {
        if (slotCooldown[slot] > 0) {
            return;
        }
        ItemStack inSlot = getSlotStack(slot);
        if (inSlot == null || inSlot.isEmpty()) {
            return;
        }
        if (!player.isSneaking()) {
            ItemStack one = inSlot.clone();
            one.setAmount(1);
            tableBlock.getWorld().dropItemNaturally(player.getLocation(), one);
            ItemStack rest = inSlot.clone();
            rest.setAmount(rest.getAmount() - 1);
            if (rest.getAmount() <= 0) {
                setSlotStack(slot, null);
            } else {
                setSlotStack(slot, rest);
            }
        } else {
            tableBlock.getWorld().dropItemNaturally(player.getLocation(), inSlot.clone());
            setSlotStack(slot, null);
        }
        applyInteractionCooldown();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
    }

    /**
     * Only acts while a result preview is shown. The boost applies only at a score of 25 or less,
     * so the score tops out at 40; e.g. 20 becomes 35 while 26 stays 26. The sound plays at the
     * result hitbox, or above the table if the hitbox is missing.
     */
    public void onResultAttack(@NotNull Player player) {
        ItemDisplay vis = resultVisualEntity();
        if (vis == null) {
            return;
        }
        if (resultSpinScore <= 25) {
            resultSpinScore += 15;
        }
        Interaction hit = resultHitboxEntity();
        Location at = hit != null ? hit.getLocation() : tableBlock.getLocation().add(0.5, 1, 0.5);
        tableBlock.getWorld().playSound(at, Sound.ENTITY_ITEM_FRAME_ROTATE_ITEM, 0.75f, 0.5f);
    }

    /**
     * Recupera una mesa desde su {@link EntityType#MARKER}; purga la estación huérfana si falta el hitbox o el visual de alguna casilla.
     */
    public static void recoverFromMarker(HoloStations plugin, Marker marker, @NotNull Block table) {
        // A recovered station starts with recipeRefreshTicks at 0 and no lastPreviewResult, so no
        // preview appears until the next slot change.
        CraftingStation st = new CraftingStation(plugin, table);
        st.markerId = marker.getUniqueId();
        Arrays.fill(st.slotHitbox, null);
        Arrays.fill(st.slotVisual, null);
        Arrays.fill(st.slotCountDisplay, null);
        st.directionIndicator = null;

        String midStr = marker.getUniqueId().toString();

        Location center = marker.getLocation();
        // Searches a 2.5-block box around the marker and keeps only entities whose stationMarker
        // tag equals this marker's UUID, so a neighbouring station's entities are never adopted.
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
                    if (idx != null && idx >= 0 && idx < 9) {
                        st.slotHitbox[idx] = e.getUniqueId();
                    }
                }
                case SLOT_VIS -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < 9) {
                        st.slotVisual[idx] = e.getUniqueId();
                    }
                }
                case SLOT_COUNT -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < 9) {
                        st.slotCountDisplay[idx] = e.getUniqueId();
                    }
                }
                case DIR_ARROW -> st.directionIndicator = e.getUniqueId();
                // Result entities are deleted instead of adopted, because a slot change rebuilds
                // the preview anyway.
                case RESULT_HIT, RESULT_VIS, RESULT_GLOW, RESULT_COUNT -> {
                    e.remove();
                }
                default -> {
                }
            }
        }
        st.fixDirectionIndicatorPose();
        for (int i = 0; i < 9; i++) {
            // Any slot missing its hitbox or visual makes the station unusable, so it is purged
            // instead of registered.
            if (st.slotHitbox[i] == null || st.slotVisual[i] == null) {
                StationPersistence.purgeOrphanStation(plugin, marker);
                return;
            }
        }
        plugin.stationManager.register(st);
        st.startTicking();
    }
}
