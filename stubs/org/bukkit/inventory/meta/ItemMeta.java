/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemRarity;

/** Enchantments with their levels. The stand-in's items carry no rarity. */
public final class ItemMeta implements Cloneable {
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    /**
     * This stub ignores ignoreLevelRestriction and stores any level, while Bukkit refuses a level
     * outside the enchantment's range unless that flag is true.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public boolean hasRarity() {
        return false;
    }

    public ItemRarity getRarity() {
        return null;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.enchants.putAll(enchants);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && meta.enchants.equals(enchants);
    }

    @Override
    public int hashCode() {
        return enchants.hashCode();
    }
}
