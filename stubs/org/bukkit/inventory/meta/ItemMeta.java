/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemRarity;

/** Enchantments with their levels, and a rarity when one is set. */
public final class ItemMeta implements Cloneable {
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private ItemRarity rarity;

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public boolean hasRarity() {
        return rarity != null;
    }

    public ItemRarity getRarity() {
        return rarity;
    }

    public void setRarity(ItemRarity rarity) {
        this.rarity = rarity;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.enchants.putAll(enchants);
        copy.rarity = rarity;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && meta.enchants.equals(enchants) && meta.rarity == rarity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enchants, rarity);
    }
}
