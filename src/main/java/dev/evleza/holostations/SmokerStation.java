/*
 * Turns a smoker block into a station whose input and fuel slots are item display entities on the
 * block. It cooks items with the server's smoking recipes and shows finished output as a spinning
 * item above the block. tryCreate or recoverFromMarker builds the station, registers it and starts
 * a per-tick task on the block's region; tick then burns fuel, advances cooking, syncs the block's
 * lit state and spins the result. Slot contents live only in the slot display entities, accessed
 * through getSlotStack and setSlotStack. Fuel, cooking progress and the output buffer live in
 * fields, and the buffer is mirrored into the result display so recovery can read it back. Player
 * actions arrive through onSlotInteract, onSlotAttack, onTakeResult and onResultAttack, and remove
 * cancels the task and removes the spawned entities.
 */
package dev.evleza.holostations;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Furnace;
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
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class SmokerStation implements DynamicStation {

    /**
     * Slot indexes used for every per-slot array. They are also written on slot entities under the
     * slot index key, which lets recoverFromMarker rebuild the arrays.
     */
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;

    /**
     * Shared serializer that flashParticleText uses to turn its JSON candidates into components.
     */
    private static final GsonComponentSerializer GSON = GsonComponentSerializer.gson();

    private final HoloStations plugin;
    private final Block smokerBlock;

    /**
     * The marker stores the anchor block key, and tag writes its UUID on the other entities. It
     * stays null until spawnEntities or recoverFromMarker sets it.
     */
    @Nullable
    private UUID markerId;
    /**
     * Entity UUIDs indexed by SLOT_INPUT and SLOT_FUEL. They are resolved through the world on
     * each use, so a missing entity shows up as null rather than an exception.
     */
    private final UUID[] slotHitbox = new UUID[2];
    private final UUID[] slotVisual = new UUID[2];
    private final UUID[] slotCountDisplay = new UUID[2];
    /**
     * Ticks left before a slot accepts another interaction or attack. applyCooldowns sets both to
     * 5, and tick counts them down.
     */
    private final int[] slotCooldown = new int[2];

    /**
     * Extra degrees of spin per tick for the result display. It is set to 30 when a preview spawns
     * and raised by 15 on attack. It decays by one per tick while it is at least 4, and
     * clearResultEntities resets it to 0.
     */
    private int resultSpinScore;

    /**
     * The four result entity UUIDs are null while no output is shown. clearResultEntities removes
     * and nulls them together.
     */
    @Nullable
    private UUID resultHitbox;
    @Nullable
    private UUID resultVisual;
    @Nullable
    private UUID resultGlow;
    @Nullable
    private UUID resultCountText;

    /**
     * Handle of the repeating per-tick task. remove cancels it and sets it to null.
     */
    @Nullable
    private ScheduledTask tickTask;
    /**
     * Última salida mostrada; evita volver a crear la vista previa si la salida sigue igual.
     */
    @Nullable
    private ItemStack lastPreviewResult;

    /**
     * Ticks of burn left from the last fuel item pulled. It is kept only in memory, so recovery
     * resets it to 0.
     */
    private int fuelTicksRemaining;
    /**
     * In the shown code this is true whenever fuelTicksRemaining is 0. Burning then restarts only
     * through tryIgnite with flint and steel.
     */
    private boolean needsFlintToRelight = true;
    /**
     * Ticks cooked toward the recipe in activeRecipeKey. It resets on empty or unmatched input, on
     * a recipe change and after each finished item.
     */
    private int cookProgress;
    @Nullable
    private NamespacedKey activeRecipeKey;
    /**
     * Finished items waiting to be taken. It holds at most one stack, and mergeOutput drops
     * anything that does not fit.
     */
    @Nullable
    private ItemStack outputBuffer;
    /** Throttle de partículas de fuego junto al smoker encendido. */
    private int particleAcc;

    /**
     * Only stores the plugin and block. Callers must spawn or adopt entities, register the station
     * and start ticking themselves.
     */
    private SmokerStation(HoloStations plugin, Block smokerBlock) {
        this.plugin = plugin;
        this.smokerBlock = smokerBlock;
        Arrays.fill(slotCountDisplay, null);
        Arrays.fill(slotCooldown, 0);
    }

    /**
     * Returns null without changes when the block is not a smoker or already has a station.
     * Otherwise it spawns entities, then registers, then starts ticking. Entities must exist
     * before the first tick because tick reads slot contents from them.
     */
    @Nullable
    public static SmokerStation tryCreate(@NotNull HoloStations plugin, @NotNull Block smoker, @NotNull Player placer) {
        if (smoker.getType() != Material.SMOKER) {
            return null;
        }
        StationManager mgr = plugin.stationManager;
        if (mgr.getByBlock(smoker) != null) {
            return null;
        }
        // At 16 stations in the chunk, placement is refused and the smoker block is replaced with
        // air; outside creative it drops as an item.
        if (mgr.countStationsInChunk(smoker.getChunk()) >= StationManager.MAX_PER_CHUNK) {
            placer.sendMessage(Component.text("Hay demasiadas estaciones dinámicas en este chunk.", NamedTextColor.RED));
            smoker.setType(Material.AIR);
            if (placer.getGameMode() != GameMode.CREATIVE) {
                smoker.getWorld().dropItemNaturally(smoker.getLocation().add(0.5, 0.5, 0.5), new ItemStack(Material.SMOKER));
            }
            return null;
        }

        // Registration happens after spawnEntities so markerId is set, since getMarkerId throws
        // while it is null.
        SmokerStation st = new SmokerStation(plugin, smoker);
        st.spawnEntities(smoker.getWorld());
        mgr.register(st);
        st.startTicking();
        return st;
    }

    private void spawnEntities(World world) {
        // Returns without spawning anything if the block data is not furnace data, leaving
        // markerId null.
        if (!(smokerBlock.getBlockData() instanceof Furnace fd)) {
            return;
        }
        BlockFace face = fd.getFacing();
        float yaw = wallYaw(face);
        Location center = smokerBlock.getLocation().toCenterLocation();
        // 0.52 is just past the 0.5 from center to face, so the fuel slot sits slightly in front
        // of the front face rather than inside the block.
        Vector outward = face.getDirection().normalize().multiply(0.52);
        Location faceMid = center.clone().add(outward);
        Location fuelLoc = faceMid.clone().add(0.0, 0.1, 0.0);
        // 1.02 puts the top slot just above the top face. A pitch of 90 lays that slot flat
        // against it.
        Location topCenter = smokerBlock.getLocation().clone().add(0.5, 1.02, 0.5);
        topCenter.setYaw(yaw);
        topCenter.setPitch(90f);

        // The marker sits at the block's horizontal center, 0.55 up. The result preview is placed
        // 1.0 and 0.85 above it.
        Location markerLoc = smokerBlock.getLocation().clone().add(0.5, 0.55, 0.5);
        // The marker is spawned before the slots so markerId is set when tag runs on them. Slot
        // entities then carry the station marker UUID that recoverFromMarker matches on.
        Marker marker = (Marker) world.spawnEntity(markerLoc, EntityType.MARKER);
        marker.setPersistent(true);
        this.markerId = marker.getUniqueId();
        // Tagged after markerId is set, so the marker carries its own UUID. With slot -1 it gets
        // no slot index.
        tag(marker, EntityKind.MARKER, -1);
        marker.getPersistentDataContainer()
                .set(plugin.keys.anchorBlock, PersistentDataType.STRING, StationManager.blockKey(smokerBlock));

        spawnTopFoodSlot(world, SLOT_INPUT, topCenter, yaw);
        spawnWallFuelSlot(world, SLOT_FUEL, fuelLoc, yaw);
    }

    /** Comida / input: encima del horno, proyección hacia abajo. */
    private void spawnTopFoodSlot(World world, int slot, Location loc, float yaw) {
        Interaction hit = (Interaction) world.spawnEntity(loc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        // A 0.22-wide, 0.001-high hitbox, effectively a flat clickable square on top of the block.
        hit.setInteractionWidth(0.22f);
        hit.setInteractionHeight(0.001f);
        hit.setRotation(yaw, 90f);
        tag(hit, EntityKind.SLOT_HIT, slot);
        slotHitbox[slot] = hit.getUniqueId();

        ItemDisplay disp = (ItemDisplay) world.spawnEntity(loc.clone(), EntityType.ITEM_DISPLAY);
        disp.setPersistent(true);
        disp.setInvulnerable(true);
        disp.setGravity(false);
        disp.setSilent(true);
        disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        disp.setViewRange(0.14f);
        disp.setRotation(yaw, 90f);
        // Scale 0.27 here versus 0.18 on the wall slot makes the food item larger than the fuel
        // item.
        disp.setTransformation(new Transformation(
                new Vector3f(), new AxisAngle4f(),
                new Vector3f(0.27f, 0.27f, 0.27f),
                new AxisAngle4f()));
        tag(disp, EntityKind.SLOT_VIS, slot);
        slotVisual[slot] = disp.getUniqueId();
    }

    /** Combustible en la cara frontal, mirando hacia fuera. */
    private void spawnWallFuelSlot(World world, int slot, Location loc, float yaw) {
        Interaction hit = (Interaction) world.spawnEntity(loc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        hit.setInteractionWidth(0.22f);
        // Unlike the flat top hitbox, this one is 0.18 tall so it covers the fuel item standing on
        // the front face.
        hit.setInteractionHeight(0.18f);
        hit.setRotation(yaw, 0f);
        tag(hit, EntityKind.SLOT_HIT, slot);
        slotHitbox[slot] = hit.getUniqueId();

        ItemDisplay disp = (ItemDisplay) world.spawnEntity(loc.clone(), EntityType.ITEM_DISPLAY);
        disp.setPersistent(true);
        disp.setInvulnerable(true);
        disp.setGravity(false);
        disp.setSilent(true);
        disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        disp.setViewRange(0.12f);
        disp.setRotation(yaw, 0f);
        disp.setTransformation(new Transformation(
                new Vector3f(), new AxisAngle4f(),
                new Vector3f(0.18f, 0.18f, 0.18f),
                new AxisAngle4f()));
        tag(disp, EntityKind.SLOT_VIS, slot);
        slotVisual[slot] = disp.getUniqueId();
    }

    /**
     * Yaw that points an entity the same way as the smoker's front. For example, EAST gives -90
     * and NORTH gives 180. Non-horizontal faces fall back to 0.
     */
    private static float wallYaw(BlockFace face) {
        return switch (face) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            case EAST -> -90f;
            default -> 0f;
        };
    }

    /**
     * Always writes the kind name. The station marker is written only once markerId is non-null.
     * The slot index is written only for slot >= 0, so marker and result entities, passed -1,
     * carry none.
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

    private void startTicking() {
        // Runs every tick, starting one tick after scheduling, on the region scheduler for the
        // block's location.
        tickTask = plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, smokerBlock.getLocation(), t -> tick(), 1L, 1L);
    }

    private void tick() {
        // The block was broken or replaced, so the station tears itself down and drops its
        // contents. remove also cancels this task.
        if (!smokerBlock.getType().equals(Material.SMOKER)) {
            remove(true);
            return;
        }
        // With no non-spectator player in range, the whole tick is skipped. Cooldowns, fuel,
        // cooking, lit sync and spin all pause rather than run unattended.
        if (!anyPlayerNearby()) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (slotCooldown[i] > 0) {
                slotCooldown[i]--;
            }
        }

        // cookTick runs before the decrement, so fuel worth N ticks gives N cook ticks. Fuel still
        // burns down while the input slot is empty.
        if (fuelTicksRemaining > 0) {
            cookTick();
            fuelTicksRemaining--;
            if (fuelTicksRemaining <= 0) {
                // When the last tick is spent, the next fuel item is pulled in the same tick, so
                // burning continues without a gap. If nothing is pulled, flint is needed again.
                if (!tryPullFuel()) {
                    needsFlintToRelight = true;
                }
            } else if (hasSmokableInput() && particleAcc++ % 5 == 0) {
                spawnFireParticles();
            }
        } else {
            // The reset makes particles appear on the first smokable tick after relighting.
            particleAcc = 0;
        }

        // Runs after the burn step so the block goes dark in the same tick the fuel ends.
        syncSmokerBurningVisual();
        tickResultAnimation();
    }

    private boolean hasSmokableInput() {
        // Uses the same recipe lookup as cookTick, so the lit state and particles agree with
        // whether cooking actually advances.
        ItemStack input = getSlotStack(SLOT_INPUT);
        if (input == null || input.isEmpty()) {
            return false;
        }
        return matchSmoking(input) != null;
    }

    /** Bloque vainilla encendido solo si hay combustible ardiendo y comida cocinable. */
    private void syncSmokerBurningVisual() {
        boolean burn = fuelTicksRemaining > 0 && hasSmokableInput();
        setSmokerBlockLit(burn);
    }

    /**
     * Example: with a recipe cooking time of 100, progress climbs 1 to 100. At 100 it resets, one
     * input is consumed and one result is merged. Switching the input to another recipe restarts
     * progress from 0.
     */
    private void cookTick() {
        ItemStack input = getSlotStack(SLOT_INPUT);
        if (input == null || input.isEmpty()) {
            cookProgress = 0;
            activeRecipeKey = null;
            return;
        }
        SmokingRecipe recipe = matchSmoking(input);
        if (recipe == null) {
            cookProgress = 0;
            activeRecipeKey = null;
            return;
        }
        NamespacedKey key = recipe.getKey();
        if (activeRecipeKey == null || !activeRecipeKey.equals(key)) {
            activeRecipeKey = key;
            cookProgress = 0;
        }
        int need = recipe.getCookingTime();
        cookProgress++;
        if (cookProgress >= need) {
            cookProgress = 0;
            ItemStack out = recipe.getResult().clone();
            // The amount is forced to 1 whatever the recipe's result amount is.
            out.setAmount(1);
            consumeOneInput();
            mergeOutput(out);
            // Clearing the key makes the next tick re-match the input and start fresh.
            activeRecipeKey = null;
        }
    }

    private void consumeOneInput() {
        ItemStack in = getSlotStack(SLOT_INPUT);
        if (in == null || in.isEmpty()) {
            return;
        }
        // Writes a reduced clone back through setSlotStack, which also refreshes the count label.
        // When the last item is used, the slot is cleared.
        ItemStack rest = in.clone();
        rest.setAmount(rest.getAmount() - 1);
        setSlotStack(SLOT_INPUT, rest.getAmount() <= 0 ? null : rest);
    }

    private void mergeOutput(@NotNull ItemStack piece) {
        // Example: with 63 of a 64-max item buffered and a piece of 1, space is 1 and the buffer
        // reaches 64. The next piece finds space 0 and is dropped above the block. A result not
        // similar to the buffered one is also dropped.
        if (outputBuffer == null || outputBuffer.isEmpty()) {
            outputBuffer = piece.clone();
        } else if (outputBuffer.isSimilar(piece)) {
            int max = outputBuffer.getMaxStackSize();
            int space = max - outputBuffer.getAmount();
            if (space <= 0) {
                dropNear(piece);
            } else {
                outputBuffer.setAmount(outputBuffer.getAmount() + Math.min(space, piece.getAmount()));
                if (piece.getAmount() > space) {
                    ItemStack drop = piece.clone();
                    drop.setAmount(piece.getAmount() - space);
                    dropNear(drop);
                }
            }
        } else {
            dropNear(piece);
        }
        // The preview is respawned only when the buffered item or amount changed; see
        // refreshResultVisual.
        refreshResultVisual();
    }

    private void dropNear(ItemStack stack) {
        smokerBlock.getWorld().dropItemNaturally(smokerBlock.getLocation().add(0.5, 1.2, 0.5), stack);
    }

    @Nullable
    private SmokingRecipe matchSmoking(ItemStack input) {
        // Walks every registered recipe on each call and returns the first SmokingRecipe whose
        // input choice accepts the stack, or null if none does. tick can call this several times
        // through cookTick and hasSmokableInput.
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (recipe instanceof SmokingRecipe sr && sr.getInputChoice().test(input)) {
                return sr;
            }
        }
        return null;
    }

    private void setSmokerBlockLit(boolean lit) {
        try {
            if (!(smokerBlock.getBlockData() instanceof Furnace data)) {
                return;
            }
            // Writes only when the lit state differs, so the block is not updated every tick. The
            // write passes false so physics is not applied.
            if (data.isLit() == lit) {
                return;
            }
            data.setLit(lit);
            smokerBlock.setBlockData(data, false);
        } catch (NullPointerException ignored) {
        }
    }

    /** Partículas de llama y humo junto a la cara frontal. */
    private void spawnFireParticles() {
        if (!(smokerBlock.getBlockData() instanceof Furnace fd)) {
            return;
        }
        // 0.4 toward the facing keeps the particles just inside the front face.
        Location center = smokerBlock.getLocation().toCenterLocation()
                .add(fd.getFacing().getDirection().multiply(0.4));
        World w = smokerBlock.getWorld();
        // Flama sutil
        w.spawnParticle(Particle.FLAME, center.clone().add(0, -0.15, 0), 2, 0.08, 0.06, 0.08, 0.001);
        // Humo bajo
        w.spawnParticle(Particle.SMOKE, center.clone().add(0, -0.2, 0), 1, 0.06, 0.04, 0.06, 0.005);
    }

    private boolean anyPlayerNearby() {
        Location c = smokerBlock.getLocation().add(0.5, 0.5, 0.5);
        double r = StationManager.BLOCK_TICK_DISTANCE;
        // Compares squared distances against the squared radius, avoiding a square root per
        // player. The distance runs from the block center to the player's location in the smoker's
        // world.
        double rs = r * r;
        for (Player p : smokerBlock.getWorld().getPlayers()) {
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
     * Example: right after spawning, score is 30. The first tick turns 4 + 30 = 34 degrees and
     * drops the score to 29. The extra turn shrinks by one per tick until the score reaches 3,
     * after which only the steady 4 degrees per tick remain.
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
            --resultSpinScore;
        }
        loc.setYaw(normalizeYaw(yaw));
        loc.setPitch(0f);
        // The display's teleport duration of 1 lets clients smooth each per-tick yaw step.
        vis.teleportAsync(loc);
    }

    /**
     * Wraps yaw back into -180 to 180; for example, -190 becomes 170.
     */
    private static float normalizeYaw(float yaw) {
        while (yaw > 180f) {
            yaw -= 360f;
        }
        while (yaw < -180f) {
            yaw += 360f;
        }
        return yaw;
    }

    @Override
    @NotNull
    public Block getAnchorBlock() {
        return smokerBlock;
    }

    @Override
    @NotNull
    public UUID getMarkerId() {
        // Throws until spawnEntities or recoverFromMarker has set the marker.
        if (markerId == null) {
            throw new IllegalStateException("marker not spawned");
        }
        return markerId;
    }

    @Nullable
    public EntityKind kindOf(Entity entity) {
        // Returns null for untagged entities and for stored names that no enum constant matches.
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

    @Nullable
    private Marker markerEntity() {
        // Returns null when no entity with the id is found or it is not a marker.
        Entity e = smokerBlock.getWorld().getEntity(markerId);
        return e instanceof Marker m ? m : null;
    }

    @Nullable
    private ItemDisplay slotVisualEntity(int slot) {
        UUID id = slotVisual[slot];
        if (id == null) {
            return null;
        }
        Entity ent = smokerBlock.getWorld().getEntity(id);
        return ent instanceof ItemDisplay d ? d : null;
    }

    @Nullable
    private ItemDisplay resultVisualEntity() {
        if (resultVisual == null) {
            return null;
        }
        Entity e = smokerBlock.getWorld().getEntity(resultVisual);
        return e instanceof ItemDisplay d ? d : null;
    }

    @Nullable
    public ItemStack getSlotStack(int slot) {
        // A slot's content is whatever its display entity holds. Returns null when the display
        // cannot be found.
        ItemDisplay d = slotVisualEntity(slot);
        return d == null ? null : d.getItemStack();
    }

    public void setSlotStack(int slot, @Nullable ItemStack stack) {
        // Does nothing if the display cannot be found, so the change is lost.
        ItemDisplay d = slotVisualEntity(slot);
        if (d == null) {
            return;
        }
        // Stores a clone, or an empty stack for null or empty input, then always refreshes the
        // count label.
        d.setItemStack(stack == null || stack.isEmpty() ? ItemStack.empty() : stack.clone());
        refreshSlotCountDisplay(slot);
    }

    private void refreshSlotCountDisplay(int slot) {
        // The label is killed and respawned on every slot change rather than updated in place. It
        // is only shown for amounts above 1.
        killCountDisplay(slot);
        ItemDisplay vis = slotVisualEntity(slot);
        if (vis == null) {
            return;
        }
        ItemStack st = vis.getItemStack();
        if (st.isEmpty() || st.getAmount() <= 1) {
            return;
        }
        // The input label floats 0.14 above the top slot. The fuel label moves 0.12 out from the
        // face and 0.12 up.
        Vector off = (slot == SLOT_INPUT)
                ? new Vector(0, 0.14, 0)
                : faceOffsetForCount().add(faceUpForCount());
        Location at = vis.getLocation().clone().add(off);
        TextDisplay td = (TextDisplay) smokerBlock.getWorld().spawnEntity(at, EntityType.TEXT_DISPLAY);
        td.setPersistent(true);
        td.setInvulnerable(true);
        td.setBillboard(Display.Billboard.CENTER);
        td.setSeeThrough(true);
        td.setDefaultBackground(false);
        td.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        td.text(Component.text("×" + st.getAmount(), NamedTextColor.WHITE));
        td.setViewRange(0.06f);
        tag(td, EntityKind.SLOT_COUNT, slot);
        slotCountDisplay[slot] = td.getUniqueId();
    }

    private Vector faceOffsetForCount() {
        if (smokerBlock.getBlockData() instanceof Furnace fd) {
            return fd.getFacing().getDirection().multiply(0.12);
        }
        // Fallback offset when the block data is not furnace data and has no facing.
        return new Vector(0.12, 0, 0);
    }

    private Vector faceUpForCount() {
        return new Vector(0, 0.12, 0);
    }

    private void killCountDisplay(int slot) {
        UUID id = slotCountDisplay[slot];
        // The field is cleared before removal so a stale id is not reused even when the entity is
        // already gone.
        slotCountDisplay[slot] = null;
        if (id != null) {
            Entity e = smokerBlock.getWorld().getEntity(id);
            if (e != null) {
                e.remove();
            }
        }
    }

    /** Enciende el smoker con mechero si está apagado y hay combustible válido en su slot. */
    public void tryIgnite(@NotNull Player player) {
        // In the shown code needsFlintToRelight is false only while burning, so this returns while
        // lit. It requires flint and steel in the main hand and fuel with positive burn ticks.
        if (fuelTicksRemaining > 0 || !needsFlintToRelight) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() != Material.FLINT_AND_STEEL) {
            return;
        }
        ItemStack fuel = getSlotStack(SLOT_FUEL);
        if (fuel == null || fuel.isEmpty() || FuelTicks.burnTicks(fuel) <= 0) {
            return;
        }
        // The flint loses durability before the pull. The pull uses the same checks made just
        // above.
        damageFlint(player, hand);
        if (!tryPullFuel()) {
            return;
        }
        needsFlintToRelight = false;
        player.getWorld().playSound(smokerBlock.getLocation(), Sound.ITEM_FLINTANDSTEEL_USE, 0.9f, 1f);
        player.getWorld().playSound(smokerBlock.getLocation(), Sound.BLOCK_SMOKER_SMOKE, 0.35f, 1.15f);
        // After a successful ignition, both slots are locked for 5 ticks.
        applyCooldowns();
    }

    private void damageFlint(Player player, ItemStack hand) {
        hand.damage(1, player);
    }

    /**
     * Returns false with nothing changed for an empty slot or an item with no burn ticks.
     */
    private boolean tryPullFuel() {
        ItemStack fuel = getSlotStack(SLOT_FUEL);
        if (fuel == null || fuel.isEmpty()) {
            return false;
        }
        int ticks = FuelTicks.burnTicks(fuel);
        if (ticks <= 0) {
            return false;
        }
        // A lava bucket leaves an empty bucket in the slot. Any other fuel loses one item, for
        // example 3 coal become 2.
        if (fuel.getType() == Material.LAVA_BUCKET) {
            setSlotStack(SLOT_FUEL, new ItemStack(Material.BUCKET));
        } else {
            ItemStack rest = fuel.clone();
            rest.setAmount(rest.getAmount() - 1);
            setSlotStack(SLOT_FUEL, rest.getAmount() <= 0 ? null : rest);
        }
        fuelTicksRemaining = ticks;
        // Lights the block right away. syncSmokerBurningVisual turns it off again at the end of a
        // tick if the input is not smokable.
        setSmokerBlockLit(true);
        return true;
    }

    private void applyCooldowns() {
        // Five ticks on both slots at once, counted down only on ticks that run with a player
        // nearby.
        Arrays.fill(slotCooldown, 5);
    }

    public int slotCooldown(int slot) {
        return slotCooldown[slot];
    }

    public void onSlotInteract(@NotNull Player player, int slot) {
        // Flint and steel on the fuel slot goes to tryIgnite before the cooldown check and is
        // never placed. On the input slot it is handled like any other item.
        if (slot == SLOT_FUEL) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType() == Material.FLINT_AND_STEEL) {
                tryIgnite(player);
                return;
            }
        }
        if (slotCooldown[slot] > 0) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack inSlot = getSlotStack(slot);
        boolean sneak = player.isSneaking();

        // Hand full and slot empty: add one item, or the whole hand while sneaking.
        if (!hand.isEmpty() && (inSlot == null || inSlot.isEmpty())) {
            if (!sneak) {
                addOneFromHand(player, slot);
            } else {
                addAllFromHand(player, slot);
            }
            return;
        }
        // Hand empty and slot full: take one into the hand, or drop the whole slot at the player
        // while sneaking.
        if (hand.isEmpty() && inSlot != null && !inSlot.isEmpty()) {
            if (!sneak) {
                takeOneToHand(player, slot);
            } else {
                takeAllDrop(player, slot);
            }
            return;
        }
        // Both full: a matching item without sneaking adds one; anything else swaps hand and slot.
        // Nothing happens when both are empty.
        if (!hand.isEmpty() && inSlot != null && !inSlot.isEmpty()) {
            if (hand.isSimilar(inSlot) && !sneak) {
                tryStackFromHand(player, slot, hand, inSlot);
            } else {
                swapHandAndSlot(player, slot, hand, inSlot);
            }
        }
    }

    private void tryStackFromHand(@NotNull Player player, int slot, @NotNull ItemStack hand, @NotNull ItemStack inSlot) {
        // The limit is the smaller of the two max stack sizes. When the slot is already at it, the
        // click becomes a swap instead of a no-op.
        int max = Math.min(hand.getMaxStackSize(), inSlot.getMaxStackSize());
        if (inSlot.getAmount() >= max) {
            swapHandAndSlot(player, slot, hand, inSlot);
            return;
        }
        addOneFromHand(player, slot);
    }

    private void addOneFromHand(@NotNull Player player, int slot) {
        // Reads the hand again instead of trusting the caller's copy.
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
            // Returns with no cooldown or sound when the items differ or the slot is full.
            if (!cur.isSimilar(hand)) {
                return;
            }
            if (cur.getAmount() >= cur.getMaxStackSize()) {
                return;
            }
            cur = cur.clone();
            cur.setAmount(cur.getAmount() + 1);
            setSlotStack(slot, cur);
        }
        // Decrements the stack returned for the main hand. At zero the hand is explicitly set to
        // an empty stack.
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) {
            player.getInventory().setItemInMainHand(ItemStack.empty());
        }
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    private void addAllFromHand(@NotNull Player player, int slot) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            return;
        }
        // Puts the whole hand stack into the slot without merging; the caller only calls this when
        // the slot is empty.
        setSlotStack(slot, hand.clone());
        player.getInventory().setItemInMainHand(ItemStack.empty());
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    private void takeOneToHand(@NotNull Player player, int slot) {
        ItemStack cur = getSlotStack(slot);
        if (cur == null || cur.isEmpty()) {
            return;
        }
        ItemStack give = cur.clone();
        give.setAmount(1);
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Only an empty hand can receive the item, so nothing in the hand is overwritten.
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
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
    }

    private void takeAllDrop(@NotNull Player player, int slot) {
        ItemStack cur = getSlotStack(slot);
        if (cur == null || cur.isEmpty()) {
            return;
        }
        // The whole stack drops at the player's feet, with a cooldown but no sound.
        player.getWorld().dropItemNaturally(player.getLocation(), cur.clone());
        setSlotStack(slot, null);
        applyCooldowns();
    }

    private void swapHandAndSlot(@NotNull Player player, int slot, @NotNull ItemStack hand, @NotNull ItemStack inSlot) {
        // Whole stacks change places. The hand gets a clone of the slot content, and the slot gets
        // a clone of the hand.
        player.getInventory().setItemInMainHand(inSlot.clone());
        setSlotStack(slot, hand.clone());
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    private void playSlotSound(Sound sound, float volume, float pitch) {
        smokerBlock.getWorld().playSound(smokerBlock.getLocation(), sound, volume, pitch);
    }

    public void onSlotAttack(@NotNull Player player, int slot) {
        // Left-click removal obeys the same cooldown as right-click.
        if (slotCooldown[slot] > 0) {
            return;
        }
        ItemStack inSlot = getSlotStack(slot);
        if (inSlot == null || inSlot.isEmpty()) {
            return;
        }
        // Without sneaking, one item drops at the player and the rest stays. While sneaking, the
        // whole stack drops.
        if (!player.isSneaking()) {
            ItemStack one = inSlot.clone();
            one.setAmount(1);
            smokerBlock.getWorld().dropItemNaturally(player.getLocation(), one);
            ItemStack rest = inSlot.clone();
            rest.setAmount(rest.getAmount() - 1);
            setSlotStack(slot, rest.getAmount() <= 0 ? null : rest);
        } else {
            smokerBlock.getWorld().dropItemNaturally(player.getLocation(), inSlot.clone());
            setSlotStack(slot, null);
        }
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
    }

    public void onTakeResult(@NotNull Player player) {
        // Gives the whole buffer at once. Clearing the preview and lastPreviewResult makes the
        // next cooked item spawn a fresh preview.
        if (outputBuffer == null || outputBuffer.isEmpty()) {
            return;
        }
        giveOrDrop(player, outputBuffer.clone());
        outputBuffer = null;
        clearResultEntities();
        lastPreviewResult = null;
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.75f, 0.75f);
    }

    public void onResultAttack(@NotNull Player player) {
        if (resultVisualEntity() == null) {
            return;
        }
        // Adds 15 only while the score is at most 25, so it never exceeds 40.
        if (resultSpinScore <= 25) {
            resultSpinScore += 15;
        }
        Entity hit = resultHitbox == null ? null : smokerBlock.getWorld().getEntity(resultHitbox);
        // The sound plays at the result hitbox, or 1.0 above the block if the hitbox is gone.
        Location at = hit != null ? hit.getLocation() : smokerBlock.getLocation().add(0.5, 1.0, 0.5);
        smokerBlock.getWorld().playSound(at, Sound.ENTITY_ITEM_FRAME_ROTATE_ITEM, 0.75f, 0.5f);
    }

    private void giveOrDrop(@NotNull Player player, @NotNull ItemStack stack) {
        PlayerInventory inv = player.getInventory();
        // addItem returns the parts that did not fit. Each one is dropped at the player's feet.
        HashMap<Integer, ItemStack> left = inv.addItem(stack);
        for (ItemStack s : left.values()) {
            if (s != null && !s.isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), s);
            }
        }
    }

    private void refreshResultVisual() {
        if (outputBuffer == null || outputBuffer.isEmpty()) {
            clearResultEntities();
            lastPreviewResult = null;
            return;
        }
        ItemStack preview = outputBuffer.clone();
        // An unchanged item and amount skip the respawn, so the pop-in animation and sound are not
        // replayed on every merge.
        if (lastPreviewResult != null
                && lastPreviewResult.isSimilar(preview)
                && lastPreviewResult.getAmount() == preview.getAmount()) {
            return;
        }
        spawnOrUpdateResultPreview(preview);
        lastPreviewResult = preview.clone();
    }

    /**
     * Muestra la salida sobre el smoker con una animación de aparición; el crecimiento se aplica
     * un tick después con {@code runDelayed}.
     */
    private void spawnOrUpdateResultPreview(@NotNull ItemStack result) {
        // Old result entities are cleared first, so at most one preview exists. If the marker
        // cannot be found, nothing is spawned.
        clearResultEntities();
        Marker m = markerEntity();
        if (m == null) {
            return;
        }
        Location base = m.getLocation();
        // The visual floats 1.0 above the marker, and its hitbox sits at 0.85.
        Location vLoc = base.clone().add(0.0, 1.0, 0.0);
        ItemDisplay vis = (ItemDisplay) smokerBlock.getWorld().spawnEntity(vLoc, EntityType.ITEM_DISPLAY);
        vis.setPersistent(true);
        vis.setInvulnerable(true);
        vis.setGravity(false);
        vis.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
        vis.setViewRange(0.2f);
        vis.setRotation(0f, 0f);
        // A teleport duration of 1 smooths the per-tick yaw changes from tickResultAnimation.
        vis.setTeleportDuration(1);
        vis.setItemStack(result.clone());
        vis.setInterpolationDelay(0);
        vis.setInterpolationDuration(7);
        // Starts at scale 0.0011. The delayed task sets 0.275, and the 7-tick interpolation makes
        // the item grow into view.
        vis.setTransformation(new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(0.0011f, 0.0011f, 0.0011f),
                new AxisAngle4f()));
        tag(vis, EntityKind.RESULT_VIS, -1);
        final UUID visId = vis.getUniqueId();
        resultVisual = visId;
        // Each new preview starts with a burst of extra spin that tickResultAnimation decays.
        resultSpinScore = 30;

        Location hLoc = base.clone().add(0.0, 0.85, 0.0);
        Interaction hit = (Interaction) smokerBlock.getWorld().spawnEntity(hLoc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        hit.setInteractionWidth(0.3f);
        hit.setInteractionHeight(0.3f);
        hit.setRotation(0f, 0f);
        tag(hit, EntityKind.RESULT_HIT, -1);
        resultHitbox = hit.getUniqueId();

        TextDisplay glow = (TextDisplay) smokerBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
        glow.setPersistent(true);
        glow.setInvulnerable(true);
        glow.setBillboard(Display.Billboard.CENTER);
        glow.setBrightness(new Display.Brightness(15, 15));
        // A text opacity of 155 out of 255.
        glow.setTextOpacity((byte) (255 - 100));
        glow.setDefaultBackground(false);
        glow.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        glow.setSeeThrough(true);
        // The glow's color comes from the result's rarity through rarityFlashHex.
        glow.text(flashParticleText(rarityFlashHex(result)));
        glow.setViewRange(0.3f);
        glow.setRotation(0f, 0f);
        glow.setInterpolationDelay(0);
        glow.setInterpolationDuration(7);
        glow.setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(),
                new Vector3f(0, 0, 0),
                new AxisAngle4f()));
        tag(glow, EntityKind.RESULT_GLOW, -1);
        final UUID glowId = glow.getUniqueId();
        resultGlow = glowId;

        @Nullable UUID countDisplayId = null;
        // The count appears only for amounts other than 1. The glow and count also start at scale
        // 0 and grow in the delayed task.
        if (result.getAmount() != 1) {
            TextDisplay cnt = (TextDisplay) smokerBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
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
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f(),
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f()));
            tag(cnt, EntityKind.RESULT_COUNT, -1);
            countDisplayId = cnt.getUniqueId();
            resultCountText = countDisplayId;
        }
        final @Nullable UUID countDisplayIdFinal = countDisplayId;

        // Runs one tick later so the small starting transformation is applied first. Each update
        // first checks that its UUID is still the current one, so a preview cleared or replaced in
        // between is left alone.
        plugin.getServer().getRegionScheduler().runDelayed(plugin, smokerBlock.getLocation(), task -> {
            if (!visId.equals(resultVisual)) {
                return;
            }
            World w = smokerBlock.getWorld();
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
                            new Vector3f(0.0f, -0.35f, 0.0f),
                            new AxisAngle4f(),
                            new Vector3f(0.5f, 0.5f, 0.5f),
                            new AxisAngle4f()));
                }
            }
        }, 1L);
        smokerBlock.getWorld().playSound(base, Sound.BLOCK_TRIAL_SPAWNER_SPAWN_ITEM_BEGIN, 1f, 2f);
    }

    /** Componente vacío si ninguno de los formatos JSON ({@code atlas}/{@code object}) se puede deserializar. */
    private static Component flashParticleText(String hexRgbNoHash) {
        // Builds the color as "#" plus the six hex digits and tries the two JSON shapes in order.
        // The first that deserializes to a non-null component wins, and parse exceptions move on
        // to the next shape.
        String color = "#" + hexRgbNoHash;
        String[] jsons = {
                "{\"type\":\"object\",\"object\":\"atlas\",\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\"" + color
                        + "\"}",
                "{\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\"" + color + "\"}"
        };
        for (String json : jsons) {
            try {
                Component c = GSON.deserialize(json);
                if (c != null) {
                    return c;
                }
            } catch (RuntimeException ignored) {
                // continuar con el siguiente formato
            }
        }
        return Component.empty();
    }

    private static String rarityFlashHex(ItemStack result) {
        ItemMeta meta = result.getItemMeta();
        // No meta or no rarity set gives the default color. COMMON also falls to the default
        // branch.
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

    private void clearResultEntities() {
        // Removes and nulls all four result ids and zeroes the spin. lastPreviewResult is left for
        // callers to reset.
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
        Entity e = smokerBlock.getWorld().getEntity(id);
        if (e != null) {
            e.remove();
        }
    }

    @Override
    public void remove(boolean dropContents) {
        // The task is cancelled first so no further tick runs during or after teardown.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        setSmokerBlockLit(false);
        plugin.stationManager.unregister(this);
        // Slot items are read from their displays before those displays are removed below, so the
        // drop step must come first. Items land 1.1 above the block.
        if (dropContents) {
            for (int i = 0; i < 2; i++) {
                ItemStack s = getSlotStack(i);
                if (s != null && !s.isEmpty()) {
                    smokerBlock.getWorld().dropItemNaturally(smokerBlock.getLocation().add(0.5, 1.1, 0.5), s.clone());
                }
            }
            if (outputBuffer != null && !outputBuffer.isEmpty()) {
                smokerBlock.getWorld().dropItemNaturally(smokerBlock.getLocation().add(0.5, 1.1, 0.5), outputBuffer.clone());
            }
        }
        // Each slot's count label, hitbox and display are removed. Then the result entities go,
        // and the marker last.
        for (int i = 0; i < 2; i++) {
            killCountDisplay(i);
            removeEntity(slotHitbox[i]);
            removeEntity(slotVisual[i]);
        }
        clearResultEntities();
        if (markerId != null) {
            removeEntity(markerId);
        }
    }

    public static void recoverFromMarker(HoloStations plugin, Marker marker, @NotNull Block smoker) {
        // A marker whose block is no longer a smoker is purged instead of recovered.
        if (smoker.getType() != Material.SMOKER) {
            StationPersistence.purgeOrphanStation(plugin, marker);
            return;
        }
        SmokerStation st = new SmokerStation(plugin, smoker);
        st.markerId = marker.getUniqueId();
        Arrays.fill(st.slotHitbox, null);
        Arrays.fill(st.slotVisual, null);
        Arrays.fill(st.slotCountDisplay, null);
        String midStr = marker.getUniqueId().toString();
        Location center = marker.getLocation();
        // Only entities within 2.5 blocks on each axis and tagged with this marker's UUID are
        // adopted. Neighboring stations' entities are skipped, and slot indexes outside 0 to 1 are
        // ignored.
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
                    if (idx != null && idx >= 0 && idx < 2) {
                        st.slotHitbox[idx] = e.getUniqueId();
                    }
                }
                case SLOT_VIS -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < 2) {
                        st.slotVisual[idx] = e.getUniqueId();
                    }
                }
                case SLOT_COUNT -> {
                    Integer idx = e.getPersistentDataContainer().get(plugin.keys.slotIndex, PersistentDataType.INTEGER);
                    if (idx != null && idx >= 0 && idx < 2) {
                        st.slotCountDisplay[idx] = e.getUniqueId();
                    }
                }
                // The result display also holds the whole output buffer, which is read back from it.
                // Result entities left from before are removed, not adopted; the preview is spawned
                // again below.
                case RESULT_VIS -> {
                    st.outputBuffer = ((ItemDisplay) e).getItemStack();
                    e.remove();
                }
                case RESULT_HIT, RESULT_GLOW, RESULT_COUNT, DIR_ARROW -> e.remove();
                default -> {
                }
            }
        }
        // Each slot needs both its hitbox and its display. Otherwise the whole station is purged
        // and nothing is registered.
        for (int i = 0; i < 2; i++) {
            if (st.slotHitbox[i] == null || st.slotVisual[i] == null) {
                StationPersistence.purgeOrphanStation(plugin, marker);
                return;
            }
        }
        // Fuel and cooking progress are not persisted, so a recovered station starts unlit, waits
        // for flint, and begins cooking from 0.
        st.fuelTicksRemaining = 0;
        st.needsFlintToRelight = true;
        st.setSmokerBlockLit(false);
        // lastPreviewResult is null here, so a non-empty recovered buffer always gets a fresh
        // preview.
        st.refreshResultVisual();
        // Registration and ticking happen only after all entities are adopted, matching the order
        // in tryCreate.
        plugin.stationManager.register(st);
        st.startTicking();
    }
}
