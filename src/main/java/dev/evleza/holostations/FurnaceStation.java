/*
 * Runs a furnace station built from persistent entities around a furnace block: a marker above the
 * block, a hitbox and an item display for each of the input and fuel slots on the front face, and
 * a floating result preview. Slot contents live in the item displays, so getSlotStack and
 * setSlotStack read and write entity state rather than fields. A region-scheduled task runs every
 * tick, burns fuel, cooks one input piece at a time against the first matching furnace recipe, and
 * merges finished pieces into an output buffer that onTakeResult hands out whole. tryCreate and
 * recoverFromMarker both set up entities, register with the station manager and then start
 * ticking; remove undoes all of this.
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
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Horno con input (0) y combustible (1); el resultado se acumula en un buffer que se retira entero.
 */
public final class FurnaceStation implements DynamicStation {

    /**
     * Slot indices double as indices into the two-element entity and cooldown arrays and as the
     * slot index tagged on entities, so only 0 and 1 are valid.
     */
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;

    /**
     * Shared serializer that flashParticleText uses to turn raw JSON into the glow component.
     */
    private static final GsonComponentSerializer GSON = GsonComponentSerializer.gson();

    private final HoloStations plugin;
    /**
     * Anchor of the station; tick removes the whole station, dropping its contents, as soon as
     * this block is no longer a furnace.
     */
    private final Block furnaceBlock;
    /**
     * Set by spawnEntities or recoverFromMarker; tag writes the station-marker key only while this
     * is non-null, which is why the marker is spawned before any slot entity.
     */
    @Nullable
    private UUID markerId;
    /**
     * Entity UUIDs indexed by slot, resolved through the world on every use, so a missing entity
     * shows up as null instead of a stale reference.
     */
    private final UUID[] slotHitbox = new UUID[2];
    private final UUID[] slotVisual = new UUID[2];
    /** Entidad texto con el tamaño de stack en input y combustible. */
    private final UUID[] slotCountDisplay = new UUID[2];
    /**
     * Per-slot countdown in ticks; applyCooldowns sets both slots to 5 after a change, and
     * interactions are ignored until tick brings them back to 0, which happens only while a player
     * is nearby.
     */
    private final int[] slotCooldown = new int[2];

    /** Animación de giro del ítem del resultado: cuenta regresiva. */
    private int resultSpinScore;

    /**
     * The four result-preview entity ids are always set and cleared together by
     * spawnOrUpdateResultPreview and clearResultEntities.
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
     * Handle of the repeating tick; remove cancels it before touching anything else.
     */
    @Nullable
    private ScheduledTask tickTask;
    /**
     * Snapshot of the buffer last shown; refreshResultVisual skips respawning the preview while
     * type and amount still match it.
     */
    @Nullable
    private ItemStack lastPreviewResult;

    /**
     * Ticks restantes del combustible actual (al consumirlo se usa {@link FuelTicks#burnTicks}).
     */
    private int fuelTicksRemaining;
    /** Con el fuego apagado, hay que encender con mechero + combustible. */
    private boolean needsFlintToRelight = true;
    /**
     * Avance de la pieza actual (no es “% de todo el stack”).
     */
    private int cookProgress;
    @Nullable
    private NamespacedKey activeRecipeKey;

    /**
     * Holds at most one stack of a single smelted item; a different result or overflow is dropped
     * above the furnace by mergeOutput. It has no own storage across restarts and is read back
     * from the result display entity by recoverFromMarker.
     */
    @Nullable
    private ItemStack outputBuffer;

    /** Reduce partículas de llama. */
    private int particleAcc;

    /**
     * Only stores references; callers must spawn or recover the entities before registering the
     * station or starting the tick.
     */
    private FurnaceStation(HoloStations plugin, Block furnaceBlock) {
        this.plugin = plugin;
        this.furnaceBlock = furnaceBlock;
        Arrays.fill(slotCountDisplay, null);
        Arrays.fill(slotCooldown, 0);
    }

    /**
     * Returns null with no side effects when the block is not a furnace or already belongs to a
     * station.
     */
    @Nullable
    public static FurnaceStation tryCreate(@NotNull HoloStations plugin, @NotNull Block furnace,
                                           @NotNull Player placer) {
        if (furnace.getType() != Material.FURNACE) {
            return null;
        }
        StationManager mgr = plugin.stationManager;
        if (mgr.getByBlock(furnace) != null) {
            return null;
        }
        // Cap of 16 stations per chunk. When the cap is reached, the placed furnace block is
        // turned to air instead of becoming a station, and dropped as an item outside creative.
        if (mgr.countStationsInChunk(furnace.getChunk()) >= StationManager.MAX_PER_CHUNK) {
            placer.sendMessage(Component.text("Hay demasiadas estaciones dinámicas en este chunk.", NamedTextColor.RED));
            furnace.setType(Material.AIR);
            if (placer.getGameMode() != GameMode.CREATIVE) {
                furnace.getWorld().dropItemNaturally(furnace.getLocation().add(0.5, 0.5, 0.5), new ItemStack(Material.FURNACE));
            }
            return null;
        }

        // Entities are spawned before register so that getMarkerId, which throws while the marker
        // is unspawned, has a value once the station is known to the manager.
        FurnaceStation st = new FurnaceStation(plugin, furnace);
        st.spawnEntities(furnace.getWorld());
        mgr.register(st);
        st.startTicking();
        return st;
    }

    private void spawnEntities(World world) {
        // With block data that is not a Furnace, nothing spawns and markerId stays null.
        if (!(furnaceBlock.getBlockData() instanceof Furnace furnaceData)) {
            return;
        }
        BlockFace face = furnaceData.getFacing();
        float yaw = wallYaw(face);
        Location center = furnaceBlock.getLocation().toCenterLocation();
        // An offset of 0.52 puts the slot entities just outside the face, since the block
        // half-width is 0.5. For a north-facing furnace at (10,64,20) the center is
        // (10.5,64.5,20.5), faceMid becomes (10.5,64.5,19.98), the input sits at y 64.6 and the
        // fuel at y 64.16.
        Vector outward = face.getDirection().normalize().multiply(0.52);
        Location faceMid = center.clone().add(outward);
        Location inputLoc = faceMid.clone().add(0, 0.10, 0);
        Location fuelLoc = faceMid.clone().add(0, -0.34, 0);
        // The marker sits 0.55 above the block base; the result preview is later placed 1.0 above
        // it and the result hitbox 0.85 above it.
        Location markerLoc = furnaceBlock.getLocation().clone().add(0.5, 0.55, 0.5);

        Marker marker = (Marker) world.spawnEntity(markerLoc, EntityType.MARKER);
        marker.setPersistent(true);
        markerId = marker.getUniqueId();
        // markerId is already set one line above, so the marker is tagged with its own id; -1
        // means no slot index is written.
        tag(marker, EntityKind.MARKER, -1);
        // Records on the marker the key of the block it belongs to, next to the kind tag.
        marker.getPersistentDataContainer()
                .set(plugin.keys.anchorBlock, PersistentDataType.STRING, StationManager.blockKey(furnaceBlock));

        spawnSlot(world, SLOT_INPUT, inputLoc, yaw);
        spawnSlot(world, SLOT_FUEL, fuelLoc, yaw);
    }

    /**
     * Each slot is one small interaction box of 0.22 by 0.18 that receives clicks, plus an item
     * display scaled to 0.18 that both shows and stores the stack.
     */
    private void spawnSlot(World world, int slot, Location loc, float yaw) {
        Interaction hit = (Interaction) world.spawnEntity(loc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        hit.setInteractionWidth(0.22f);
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
        disp.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(0.18f, 0.18f, 0.18f),
                new AxisAngle4f()));
        tag(disp, EntityKind.SLOT_VIS, slot);
        slotVisual[slot] = disp.getUniqueId();
    }

    /**
     * Turns a horizontal facing into a yaw so hitboxes and displays line up with the furnace face;
     * up, down and any other face fall back to 0.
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
     * Writes the kind name, the owning marker id and, for slot >= 0, the slot index;
     * recoverFromMarker relies on exactly these keys to adopt entities after a restart.
     */
    private void tag(Entity entity, EntityKind kind, int slot) {
        PersistentDataContainer container = entity.getPersistentDataContainer();
        container.set(plugin.keys.entityKind, PersistentDataType.STRING, kind.name());
        if (markerId != null) {
            container.set(plugin.keys.stationMarker, PersistentDataType.STRING, markerId.toString());
        }
        if (slot >= 0) {
            container.set(plugin.keys.slotIndex, PersistentDataType.INTEGER, slot);
        }
    }

    /**
     * Runs tick every tick, starting one tick after the call, on the region scheduler for the
     * furnace's location.
     */
    private void startTicking() {
        tickTask = plugin.getServer().getRegionScheduler()
                .runAtFixedRate(plugin, furnaceBlock.getLocation(), task -> tick(), 1L, 1L);
    }

    private void tick() {
        // remove cancels this task, so returning right away keeps the rest of the tick from
        // running on a torn-down station.
        if (!furnaceBlock.getType().equals(Material.FURNACE)) {
            remove(true);
            return;
        }
        // With nobody in range the whole tick is skipped, so fuel, cooking, cooldowns and the spin
        // animation all pause.
        if (!anyPlayerNearby()) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (slotCooldown[i] > 0) {
                slotCooldown[i]--;
            }
        }
        // Fuel burns down even with no smeltable input, and smeltTick then just resets progress.
        // When a piece runs out, the next one is pulled automatically, so a lit furnace works
        // through the fuel stack and only an empty or unusable fuel slot forces a relight with
        // flint.
        if (fuelTicksRemaining > 0) {
            smeltTick();
            fuelTicksRemaining--;
            if (fuelTicksRemaining <= 0) {
                if (!tryPullFuel()) {
                    // Sin siguiente pieza del stack: apagado hasta volver a usar el mechero.
                    needsFlintToRelight = true;
                }
            } else if (hasSmeltableInput() && particleAcc++ % 5 == 0) {
                spawnFireParticles();
            }
        } else {
            particleAcc = 0;
        }
        syncFurnaceBurningVisual();
        tickResultAnimation();
    }

    /**
     * Scans the whole recipe list on each call, and tick can call it twice.
     */
    private boolean hasSmeltableInput() {
        ItemStack input = getSlotStack(SLOT_INPUT);
        if (input == null || input.isEmpty()) {
            return false;
        }
        return matchSmelting(input) != null;
    }

    /**
     * The block only shows as lit while fuel is burning and the input can be smelted, so burning
     * fuel with an empty input looks unlit.
     */
    private void syncFurnaceBurningVisual() {
        boolean burn = fuelTicksRemaining > 0 && hasSmeltableInput();
        setFurnaceBlockLit(burn);
    }

    /**
     * Progress counts one piece at a time. With a cooking time of 200, two hundred burning ticks
     * on the same recipe yield one result; a change of recipe resets progress, and activeRecipeKey
     * is cleared after every piece so the next piece starts from zero.
     */
    private void smeltTick() {
        ItemStack input = getSlotStack(SLOT_INPUT);
        if (input == null || input.isEmpty()) {
            cookProgress = 0;
            activeRecipeKey = null;
            return;
        }
        FurnaceRecipe recipe = matchSmelting(input);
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
            // The amount is forced to 1, so each consumed input gives exactly one item whatever
            // amount the recipe result carries.
            ItemStack out = recipe.getResult().clone();
            out.setAmount(1);
            consumeOneInput();
            mergeOutput(out);
            activeRecipeKey = null;
        }
    }

    /**
     * Writes a decremented clone back through setSlotStack so the display and its count label
     * update; a stack of 1 becomes empty.
     */
    private void consumeOneInput() {
        ItemStack in = getSlotStack(SLOT_INPUT);
        if (in == null || in.isEmpty()) {
            return;
        }
        ItemStack rest = in.clone();
        rest.setAmount(rest.getAmount() - 1);
        setSlotStack(SLOT_INPUT, rest.getAmount() <= 0 ? null : rest);
    }

    /**
     * Three cases: an empty buffer takes the piece; a different item is dropped; a matching item
     * fills up to the max stack size and drops the rest. With 62 of 64 buffered, a piece of 1
     * makes 63, and with 64 buffered the piece is dropped.
     */
    private void mergeOutput(@NotNull ItemStack piece) {
        if (outputBuffer == null || outputBuffer.isEmpty()) {
            outputBuffer = piece.clone();
        } else if (!outputBuffer.isSimilar(piece)) {
            dropNear(piece);
        } else {
            int max = outputBuffer.getMaxStackSize();
            int space = max - outputBuffer.getAmount();
            if (space <= 0) {
                dropNear(piece);
            } else {
                outputBuffer.setAmount(outputBuffer.getAmount() + Math.min(space, piece.getAmount()));
                // smeltTick always passes an amount of 1, so a split between buffer and drop only
                // happens for larger pieces.
                if (piece.getAmount() > space) {
                    ItemStack drop = piece.clone();
                    drop.setAmount(piece.getAmount() - space);
                    dropNear(drop);
                }
            }
        }
        refreshResultVisual();
    }

    private void dropNear(ItemStack stack) {
        furnaceBlock.getWorld().dropItemNaturally(furnaceBlock.getLocation().add(0.5, 1.2, 0.5), stack);
    }

    /**
     * Returns the first FurnaceRecipe, in recipe-iterator order, whose input choice accepts the
     * stack; recipes of other classes never match, and the full list is scanned on every call.
     */
    @Nullable
    private FurnaceRecipe matchSmelting(ItemStack input) {
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (r instanceof FurnaceRecipe fr && fr.getInputChoice().test(input)) {
                return fr;
            }
        }
        return null;
    }

    /**
     * Writes block data only when the lit state actually changes, with physics updates off, and
     * swallows a null pointer so the tick keeps running.
     */
    private void setFurnaceBlockLit(boolean lit) {
        try {
            if (!(furnaceBlock.getBlockData() instanceof Furnace data)) {
                return;
            }
            if (data.isLit() == lit) {
                return;
            }
            data.setLit(lit);
            furnaceBlock.setBlockData(data, false);
        } catch (NullPointerException ignored) {
            // Evita que el tick falle.
        }
    }

    /**
     * Places flame and smoke 0.4 out from the block center along the facing, just below mid
     * height.
     */
    private void spawnFireParticles() {
        if (!(furnaceBlock.getBlockData() instanceof Furnace furnaceData)) {
            return;
        }
        Location center = furnaceBlock.getLocation().toCenterLocation()
                .add(furnaceData.getFacing().getDirection().multiply(0.4));
        var world = furnaceBlock.getWorld();
        world.spawnParticle(Particle.FLAME, center.clone().add(0, -0.15, 0), 2, 0.08, 0.06, 0.08, 0.001);
        world.spawnParticle(Particle.SMOKE, center.clone().add(0, -0.2, 0), 1, 0.06, 0.04, 0.06, 0.005);
    }

    /**
     * Compares squared distances to avoid a square root; spectators never count as nearby.
     */
    private boolean anyPlayerNearby() {
        Location c = furnaceBlock.getLocation().add(0.5, 0.5, 0.5);
        double r = StationManager.BLOCK_TICK_DISTANCE;
        double rs = r * r;
        for (Player p : furnaceBlock.getWorld().getPlayers()) {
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
     * Turns the result display 4 degrees per tick, plus the spin score while it is at least 4,
     * which decreases by one each time. A fresh preview with score 30 turns 34, then 33 degrees
     * and so on, adding 459 degrees in all before settling back to 4 per tick.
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
        vis.teleportAsync(loc);
    }

    /**
     * Wraps yaw into the range from -180 to 180; for example -190 becomes 170.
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
    @NotNull
    public Block getAnchorBlock() {
        return furnaceBlock;
    }

    @Override
    @NotNull
    public UUID getMarkerId() {
        // Throws instead of returning null so callers never get a station without its marker.
        if (markerId == null) {
            throw new IllegalStateException("marker not spawned");
        }
        return markerId;
    }

    /**
     * Gives null for untagged entities and for tag values that are no longer EntityKind names.
     */
    @Nullable
    public EntityKind kindOf(Entity entity) {
        String k = entity.getPersistentDataContainer().get(plugin.keys.entityKind, PersistentDataType.STRING);
        if (k == null) {
            return null;
        }
        try {
            return EntityKind.valueOf(k);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Nullable
    private Marker markerEntity() {
        Entity e = furnaceBlock.getWorld().getEntity(markerId);
        return e instanceof Marker m ? m : null;
    }

    @Nullable
    private ItemDisplay slotVisualEntity(int slot) {
        UUID id = slotVisual[slot];
        if (id == null) {
            return null;
        }
        Entity ent = furnaceBlock.getWorld().getEntity(id);
        return ent instanceof ItemDisplay d ? d : null;
    }

    @Nullable
    private ItemDisplay resultVisualEntity() {
        if (resultVisual == null) {
            return null;
        }
        Entity e = furnaceBlock.getWorld().getEntity(resultVisual);
        return e instanceof ItemDisplay d ? d : null;
    }

    /**
     * The slot's content is the display's own item stack; null means only that the display could
     * not be found.
     */
    @Nullable
    public ItemStack getSlotStack(int slot) {
        ItemDisplay d = slotVisualEntity(slot);
        return d == null ? null : d.getItemStack();
    }

    /**
     * Stores a clone so the caller's stack is never shared, and turns null or empty into
     * ItemStack.empty(); without a display it does nothing, otherwise the count label is rebuilt
     * on every write.
     */
    public void setSlotStack(int slot, @Nullable ItemStack stack) {
        ItemDisplay d = slotVisualEntity(slot);
        if (d != null) {
            d.setItemStack(stack == null || stack.isEmpty() ? ItemStack.empty() : stack.clone());
            refreshSlotCountDisplay(slot);
        }
    }

    /** Actualiza la etiqueta ×n junto al ítem. */
    private void refreshSlotCountDisplay(int slot) {
        killCountDisplay(slot);
        ItemDisplay vis = slotVisualEntity(slot);
        if (vis == null) {
            return;
        }
        ItemStack st = vis.getItemStack();
        if (st.isEmpty() || st.getAmount() <= 1) {
            return;
        }
        Location at = vis.getLocation().clone().add(faceOffsetForCount()).add(faceUpForCount());
        TextDisplay td = (TextDisplay) furnaceBlock.getWorld().spawnEntity(at, EntityType.TEXT_DISPLAY);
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

    /**
     * Falls back to +x when the block data is not a Furnace.
     */
    private Vector faceOffsetForCount() {
        if (furnaceBlock.getBlockData() instanceof Furnace furnaceData) {
            return furnaceData.getFacing().getDirection().multiply(0.12);
        }
        return new Vector(0.12, 0, 0);
    }

    private Vector faceUpForCount() {
        return new Vector(0, 0.12, 0);
    }

    /**
     * The array entry is cleared before the lookup, so the slot loses its label id even when the
     * entity is already gone.
     */
    private void killCountDisplay(int slot) {
        UUID id = slotCountDisplay[slot];
        slotCountDisplay[slot] = null;
        if (id != null) {
            Entity e = furnaceBlock.getWorld().getEntity(id);
            if (e != null) {
                e.remove();
            }
        }
    }

    /**
     * Enciende el horno con el mechero en mano si está apagado y hay combustible válido en el slot.
     */
    public void tryIgnite(@NotNull Player player) {
        // Ignition only applies to an extinguished furnace; once fuel runs out with no next piece,
        // tick sets needsFlintToRelight again.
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
        // The flint loses durability before the fuel is pulled, and cooldowns are applied only
        // after a successful ignition.
        damageFlint(player, hand);
        if (!tryPullFuel()) {
            return;
        }
        needsFlintToRelight = false;
        player.getWorld().playSound(furnaceBlock.getLocation(), Sound.ITEM_FLINTANDSTEEL_USE, 0.9f, 1.0f);
        player.getWorld().playSound(furnaceBlock.getLocation(), Sound.BLOCK_FURNACE_FIRE_CRACKLE, 1.0f, 1.1f);
        applyCooldowns();
    }

    private void damageFlint(Player player, ItemStack hand) {
        // Takes one durability point from the held flint and steel, with the player as its holder.
        hand.damage(1, player);
    }

    /**
     * Consume una pieza del combustible y carga sus ticks de quemado.
     */
    private boolean tryPullFuel() {
        // A lava bucket leaves an empty bucket in the slot; any other fuel loses one item. Burn
        // time is loaded in full and overwrites what was left.
        ItemStack fuel = getSlotStack(SLOT_FUEL);
        if (fuel == null || fuel.isEmpty()) {
            return false;
        }
        int ticks = FuelTicks.burnTicks(fuel);
        if (ticks <= 0) {
            return false;
        }
        if (fuel.getType() == Material.LAVA_BUCKET) {
            setSlotStack(SLOT_FUEL, new ItemStack(Material.BUCKET));
        } else {
            ItemStack rest = fuel.clone();
            rest.setAmount(rest.getAmount() - 1);
            setSlotStack(SLOT_FUEL, rest.getAmount() <= 0 ? null : rest);
        }
        fuelTicksRemaining = ticks;
        // Lights the block at once; syncFurnaceBurningVisual at the end of the same tick turns it
        // off again if the input cannot be smelted.
        setFurnaceBlockLit(true);
        return true;
    }

    private void applyCooldowns() {
        // Both slots are locked for 5 ticks after any change, whichever slot was used.
        Arrays.fill(slotCooldown, 5);
    }

    public int slotCooldown(int slot) {
        return slotCooldown[slot];
    }

    /**
     * With flint on the fuel slot the click always goes to ignition, bypasses the cooldown and
     * never puts the flint into the slot. Otherwise: full hand and empty slot adds one, or all
     * when sneaking; empty hand and full slot takes one, or drops all when sneaking; both full
     * stacks one onto a similar item when not sneaking and swaps otherwise. Both empty does
     * nothing, and the input slot accepts any item.
     */
    public void onSlotInteract(@NotNull Player player, int slot) {
        // Mechero en mano con clic en el slot combustible.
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
        // The limit is the smaller of the two max stack sizes; a slot already at that limit swaps
        // with the hand instead of stacking.
        int max = Math.min(hand.getMaxStackSize(), inSlot.getMaxStackSize());
        if (inSlot.getAmount() >= max) {
            swapHandAndSlot(player, slot, hand, inSlot);
            return;
        }
        addOneFromHand(player, slot);
    }

    /**
     * Reads the hand again and decrements the stack from getItemInMainHand directly, writing an
     * empty hand back only once its amount reaches zero. A slot at its max or holding a different
     * item leaves everything unchanged.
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
            cur = cur.clone();
            cur.setAmount(cur.getAmount() + 1);
            setSlotStack(slot, cur);
        }
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) {
            player.getInventory().setItemInMainHand(ItemStack.empty());
        }
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    /**
     * Moves the whole held stack into the slot; onSlotInteract only reaches this with an empty
     * slot, so nothing is overwritten.
     */
    private void addAllFromHand(@NotNull Player player, int slot) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            return;
        }
        setSlotStack(slot, hand.clone());
        player.getInventory().setItemInMainHand(ItemStack.empty());
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    /**
     * Only works with an empty hand; the single item goes to the main hand and the slot keeps the
     * rest.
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
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
    }

    /**
     * Drops the whole slot at the player's feet, without the slot sound the other actions play.
     */
    private void takeAllDrop(@NotNull Player player, int slot) {
        ItemStack cur = getSlotStack(slot);
        if (cur == null || cur.isEmpty()) {
            return;
        }
        player.getWorld().dropItemNaturally(player.getLocation(), cur.clone());
        setSlotStack(slot, null);
        applyCooldowns();
    }

    /**
     * Clones both stacks so neither the slot nor the hand shares an object with the other.
     */
    private void swapHandAndSlot(@NotNull Player player, int slot, @NotNull ItemStack hand, @NotNull ItemStack inSlot) {
        player.getInventory().setItemInMainHand(inSlot.clone());
        setSlotStack(slot, hand.clone());
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.2f, 0.75f);
    }

    private void playSlotSound(Sound sound, float volume, float pitch) {
        furnaceBlock.getWorld().playSound(furnaceBlock.getLocation(), sound, volume, pitch);
    }

    /**
     * A left click drops one item at the player's feet, or the whole stack when sneaking, under
     * the same cooldown as right clicks.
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
            furnaceBlock.getWorld().dropItemNaturally(player.getLocation(), one);
            ItemStack rest = inSlot.clone();
            rest.setAmount(rest.getAmount() - 1);
            setSlotStack(slot, rest.getAmount() <= 0 ? null : rest);
        } else {
            furnaceBlock.getWorld().dropItemNaturally(player.getLocation(), inSlot.clone());
            setSlotStack(slot, null);
        }
        applyCooldowns();
        playSlotSound(Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM, 0.2f, 0.75f);
    }

    public void onTakeResult(@NotNull Player player) {
        // Does nothing with an empty buffer. Otherwise the whole buffer goes to the player, the
        // preview is removed and the snapshot cleared, so the next finished piece spawns a new
        // preview.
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
        // Adds 15 only while the score is at most 25, so it tops out at 40: 25 becomes 40, while
        // 26 stays 26.
        if (resultSpinScore <= 25) {
            resultSpinScore += 15;
        }
        Entity hit = resultHitbox == null ? null : furnaceBlock.getWorld().getEntity(resultHitbox);
        // Plays the sound at the result hitbox, or 1.0 above the block base if the hitbox is gone.
        Location at = hit != null ? hit.getLocation()
                : furnaceBlock.getLocation().add(0.5, 1.0, 0.5);
        furnaceBlock.getWorld().playSound(at, Sound.ENTITY_ITEM_FRAME_ROTATE_ITEM, 0.75f, 0.5f);
    }

    private void giveOrDrop(@NotNull Player player, @NotNull ItemStack stack) {
        PlayerInventory inv = player.getInventory();
        // addItem returns the parts that did not fit; those are dropped at the player's feet.
        HashMap<Integer, ItemStack> left = inv.addItem(stack);
        for (ItemStack s : left.values()) {
            if (s != null && !s.isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), s);
            }
        }
    }

    private void refreshResultVisual() {
        // Called after every merge. Because each new piece changes the amount, for example from 3
        // to 4, the whole preview is respawned with its pop-in animation.
        if (outputBuffer == null || outputBuffer.isEmpty()) {
            clearResultEntities();
            lastPreviewResult = null;
            return;
        }
        ItemStack preview = outputBuffer.clone();
        if (lastPreviewResult != null && lastPreviewResult.isSimilar(preview) && lastPreviewResult.getAmount() == preview.getAmount()) {
            return;
        }
        spawnOrUpdateResultPreview(preview);
        lastPreviewResult = preview.clone();
    }

    private void spawnOrUpdateResultPreview(@NotNull ItemStack result) {
        // Always clears the old result entities and builds new ones; without a marker no preview
        // appears, though the buffer is kept.
        clearResultEntities();
        Marker marker = markerEntity();
        if (marker == null) {
            return;
        }
        Location base = marker.getLocation();
        Location vLoc = base.clone().add(0, 1.0, 0);
        ItemDisplay vis = (ItemDisplay) furnaceBlock.getWorld().spawnEntity(vLoc, EntityType.ITEM_DISPLAY);
        vis.setPersistent(true);
        vis.setInvulnerable(true);
        vis.setGravity(false);
        // The display and its glow start nearly or fully at zero scale; the delayed task below
        // sets the final scale, and the interpolation duration of 7 makes the client animate the
        // growth over 7 ticks.
        vis.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
        vis.setViewRange(0.2f);
        vis.setRotation(0f, 0f);
        vis.setTeleportDuration(1);
        // The preview holds the full buffer amount, which is what recoverFromMarker reads back as
        // the buffer.
        vis.setItemStack(result.clone());
        vis.setInterpolationDelay(0);
        vis.setInterpolationDuration(7);
        vis.setTransformation(new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(0.0011f, 0.0011f, 0.0011f),
                new AxisAngle4f()));
        tag(vis, EntityKind.RESULT_VIS, -1);
        // The ids are kept in finals so the delayed task can check that these entities are still
        // the current ones; once a newer preview or clearResultEntities has replaced them, the
        // task does nothing.
        final UUID visId = vis.getUniqueId();
        resultVisual = visId;
        // Starts the spin boost that tickResultAnimation uses up over the next ticks.
        resultSpinScore = 30;

        Location hLoc = base.clone().add(0, 0.85, 0);
        Interaction hit = (Interaction) furnaceBlock.getWorld().spawnEntity(hLoc, EntityType.INTERACTION);
        hit.setPersistent(true);
        hit.setInvulnerable(true);
        hit.setInteractionWidth(0.3f);
        hit.setInteractionHeight(0.3f);
        hit.setRotation(0f, 0f);
        tag(hit, EntityKind.RESULT_HIT, -1);
        resultHitbox = hit.getUniqueId();

        TextDisplay glow = (TextDisplay) furnaceBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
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
        final UUID glowId = glow.getUniqueId();
        resultGlow = glowId;

        final @Nullable UUID countDisplayId;
        // A count label is only made for amounts other than 1, so the delayed task only handles it
        // when it exists.
        if (result.getAmount() != 1) {
            TextDisplay cnt = (TextDisplay) furnaceBlock.getWorld().spawnEntity(vLoc.clone(), EntityType.TEXT_DISPLAY);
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
        } else {
            countDisplayId = null;
        }

        // One tick later the final transforms are applied, which starts the client-side
        // interpolation from the near-zero starting scale.
        plugin.getServer().getRegionScheduler().runDelayed(plugin, furnaceBlock.getLocation(), task -> {
            if (!visId.equals(resultVisual)) {
                return;
            }
            var world = furnaceBlock.getWorld();
            Entity vEnt = world.getEntity(visId);
            if (vEnt instanceof ItemDisplay idisp) {
                idisp.setTransformation(new Transformation(
                        new Vector3f(),
                        new AxisAngle4f(),
                        new Vector3f(0.275f, 0.275f, 0.275f),
                        new AxisAngle4f()));
            }
            if (glowId.equals(resultGlow)) {
                Entity gEnt = world.getEntity(glowId);
                if (gEnt instanceof TextDisplay gd) {
                    gd.setTransformation(new Transformation(
                            new Vector3f(-0.125f, -0.65f, -0.15f),
                            new AxisAngle4f(),
                            new Vector3f(4.5f, 4.5f, 4.5f),
                            new AxisAngle4f()));
                }
            }
            if (countDisplayId != null && countDisplayId.equals(resultCountText)) {
                Entity cEnt = world.getEntity(countDisplayId);
                if (cEnt instanceof TextDisplay cd) {
                    cd.setTransformation(new Transformation(
                            new Vector3f(0f, -0.35f, 0f),
                            new AxisAngle4f(),
                            new Vector3f(0.5f, 0.5f, 0.5f),
                            new AxisAngle4f()));
                }
            }
        }, 1L);

        furnaceBlock.getWorld().playSound(base, Sound.BLOCK_TRIAL_SPAWNER_SPAWN_ITEM_BEGIN,
                1f, 2f);
    }

    /**
     * Tries two JSON shapes of the same colored sprite component in order and returns the first
     * that deserializes to non-null. If both fail, an empty component leaves the glow without
     * content.
     */
    private static Component flashParticleText(String hexRgbNoHash) {
        String color = "#" + hexRgbNoHash;
        String[] jsons = {
                "{\"type\":\"object\",\"object\":\"atlas\",\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\""
                        + color + "\"}",
                "{\"atlas\":\"minecraft:particles\",\"sprite\":\"flash\",\"color\":\"" + color + "\"}",
        };
        for (String json : jsons) {
            try {
                Component c = GSON.deserialize(json);
                if (c != null) {
                    return c;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return Component.empty();
    }

    /**
     * Returns a six-digit hex color without '#'; items without a rarity, and rarities not listed,
     * fall back to the default.
     */
    private static String rarityFlashHex(ItemStack result) {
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

    /**
     * Removes the entities, then nulls the ids so pending delayed tasks fail their equality
     * checks, and resets the spin score.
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

    /**
     * A null id or an entity that is already gone is skipped.
     */
    private void removeEntity(@Nullable UUID id) {
        if (id == null) {
            return;
        }
        Entity e = furnaceBlock.getWorld().getEntity(id);
        if (e != null) {
            e.remove();
        }
    }

    @Override
    public void remove(boolean dropContents) {
        // The tick is cancelled first so no tick runs on a half-removed station.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        setFurnaceBlockLit(false);
        plugin.stationManager.unregister(this);

        // Contents must be read before the slot displays are removed below, because the displays
        // themselves hold the stacks; both slots and the buffer drop 1.1 above the block base.
        if (dropContents) {
            for (int i = 0; i < 2; i++) {
                ItemStack s = getSlotStack(i);
                if (s != null && !s.isEmpty()) {
                    furnaceBlock.getWorld().dropItemNaturally(furnaceBlock.getLocation().add(0.5, 1.1, 0.5), s.clone());
                }
            }
            if (outputBuffer != null && !outputBuffer.isEmpty()) {
                furnaceBlock.getWorld().dropItemNaturally(furnaceBlock.getLocation().add(0.5, 1.1, 0.5), outputBuffer.clone());
            }
        }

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

    /**
     * Rebuilds a station after a restart by adopting entities tagged with this marker's id within
     * 2.5 blocks. Slot entities are reused, result entities are discarded once the buffer is read
     * from the display, and a missing hitbox or display in either slot purges the station without
     * registering it.
     */
    public static void recoverFromMarker(HoloStations plugin, Marker marker, @NotNull Block furnace) {
        FurnaceStation st = new FurnaceStation(plugin, furnace);
        st.markerId = marker.getUniqueId();
        // The arrays start empty so that any slot without a tagged entity stays null and trips the
        // check after the scan.
        Arrays.fill(st.slotHitbox, null);
        Arrays.fill(st.slotVisual, null);
        Arrays.fill(st.slotCountDisplay, null);

        String midStr = marker.getUniqueId().toString();
        Location center = marker.getLocation();
        double r = 2.5;
        // A radius of 2.5 covers the slot entities just off the face and the result entities up to
        // 1.0 above the marker.
        for (Entity e : marker.getWorld().getNearbyEntities(center, r, r, r)) {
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
                    // Out-of-range or missing indices are ignored rather than trusted.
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
                // The result display also holds the whole buffer, which is read back before the
                // result entities are discarded. The preview is spawned again below.
                case RESULT_VIS -> {
                    // The cast expects RESULT_VIS to tag only item displays, which
                    // spawnOrUpdateResultPreview does.
                    st.outputBuffer = ((ItemDisplay) e).getItemStack();
                    e.remove();
                }
                case RESULT_HIT, RESULT_GLOW, RESULT_COUNT, DIR_ARROW -> e.remove();
                default -> {
                }
            }
        }

        // Both slots need a hitbox and a display; count labels are optional because
        // refreshSlotCountDisplay rebuilds them on the next write.
        for (int i = 0; i < 2; i++) {
            if (st.slotHitbox[i] == null || st.slotVisual[i] == null) {
                StationPersistence.purgeOrphanStation(plugin, marker);
                return;
            }
        }

        // Burn state is not restored: fuel time is zero, cooking progress starts from its default
        // of zero, and the block is set unlit.
        st.fuelTicksRemaining = 0;
        // Tras reinicio, no asumir fuego: exige mechero (el combustible puede seguir en el slot).
        st.needsFlintToRelight = true;
        st.setFurnaceBlockLit(false);
        // With lastPreviewResult still null, this respawns the preview from the recovered buffer,
        // or clears it when the buffer is empty.
        st.refreshResultVisual();
        plugin.stationManager.register(st);
        st.startTicking();
    }
}
