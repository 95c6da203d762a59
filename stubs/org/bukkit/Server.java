/* Stand-in for the Paper server API and for the server itself, written from HoloStations' calls; not the real API. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemCraftResult;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.plugin.PluginManager;

/**
 * A plain server: worlds in memory, one tick loop, a plug-in manager and a small recipe book that
 * a new server starts with.
 */
public final class Server {
    private final List<World> worlds = new ArrayList<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final RegionScheduler regionScheduler = new RegionScheduler();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(regionScheduler);

    public Server() {
        recipes.add(new ShapelessRecipe(new ItemStack(Material.OAK_PLANKS, 4))
                .addIngredient(Material.OAK_LOG));
        recipes.add(new ShapedRecipe(new ItemStack(Material.STICK, 4))
                .shape("P", "P").setIngredient('P', Material.OAK_PLANKS));
        recipes.add(new ShapedRecipe(new ItemStack(Material.CRAFTING_TABLE))
                .shape("PP", "PP").setIngredient('P', Material.OAK_PLANKS));
        recipes.add(new FurnaceRecipe(NamespacedKey.minecraft("iron_ingot_from_smelting_raw_iron"),
                new ItemStack(Material.IRON_INGOT), new RecipeChoice.MaterialChoice(Material.RAW_IRON), 200));
        recipes.add(new FurnaceRecipe(NamespacedKey.minecraft("cooked_beef"),
                new ItemStack(Material.COOKED_BEEF), new RecipeChoice.MaterialChoice(Material.BEEF), 200));
        recipes.add(new SmokingRecipe(NamespacedKey.minecraft("cooked_beef_from_smoking"),
                new ItemStack(Material.COOKED_BEEF), new RecipeChoice.MaterialChoice(Material.BEEF), 100));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        return world;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(UUID uid) {
        for (World world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    public Iterator<Recipe> recipeIterator() {
        return List.copyOf(recipes).iterator();
    }

    /**
     * The first crafting recipe that matches gives its result; the resulting matrix has one item
     * taken from every used slot. No recipe here leaves items behind, so there is no overflow.
     */
    public ItemCraftResult craftItemResult(ItemStack[] matrix) {
        ItemStack[] rest = new ItemStack[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            rest[i] = matrix[i] == null ? ItemStack.empty() : matrix[i].clone();
        }
        for (Recipe recipe : recipes) {
            if (recipe instanceof CraftingRecipe crafting && crafting.matches(matrix)) {
                for (int i = 0; i < rest.length; i++) {
                    rest[i].setAmount(Math.max(0, rest[i].getAmount() - 1));
                    rest[i] = rest[i].isEmpty() ? ItemStack.empty() : rest[i];
                }
                return new ItemCraftResult(crafting.getResult(), rest, List.of());
            }
        }
        return new ItemCraftResult(ItemStack.empty(), rest, List.of());
    }

    /** The host's tick loop: runs the scheduled tasks due in each of the next ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            regionScheduler.tick();
        }
    }
}
