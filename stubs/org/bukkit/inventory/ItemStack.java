/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/** An amount of one material, with its damage and its meta (enchantments, rarity). */
public final class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short damage;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** Air with an amount of 0. */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isEmpty() || amount <= 0;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy, or null for an empty stack; changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return isEmpty() ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new ItemMeta() : itemMeta.clone();
        return true;
    }

    /** Damage taken, 0 when new. */
    public short getDurability() {
        return damage;
    }

    public void setDurability(short durability) {
        damage = durability;
    }

    /** Adds damage; at the material's max durability the item breaks and the stack empties. */
    public ItemStack damage(int amount, Player holder) {
        short max = type.getMaxDurability();
        if (max <= 0) {
            return this;
        }
        damage = (short) (damage + amount);
        if (damage >= max) {
            type = Material.AIR;
            this.amount = 0;
            damage = 0;
        }
        return this;
    }

    /** Same material, damage and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.damage == damage && other.meta.equals(meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.damage = damage;
        copy.meta = meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return amount + " x " + type;
    }
}
