// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private Meta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(final Material type, final int amount, final short damage) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
        this.durability = damage;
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

    public short getDurability() {
        return durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        if (meta == null) {
            meta = newMeta(type);
        }
        meta.addEnchant(ench, level, true);
    }

    public int removeEnchantment(Enchantment ench) {
        int level = meta == null ? 0 : meta.getEnchantLevel(ench);
        if (level != 0) {
            meta.removeEnchant(ench);
        }
        return level;
    }

    public ItemMeta getItemMeta() {
        return meta == null ? newMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof Meta)) {
            return false;
        }
        Meta copy = newMeta(type);
        if (copy == null) {
            meta = null;
            return false;
        }
        copy.copyFrom((Meta) itemMeta);
        meta = copy;
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && durability == stack.durability && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemStack)) {
            return false;
        }
        ItemStack stack = (ItemStack) obj;
        return amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (durability & 0xffff);
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack itemStack = (ItemStack) super.clone();
            if (meta != null) {
                itemStack.meta = meta.clone();
            }
            return itemStack;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    // Stand-in: the real server makes metas through its ItemFactory.
    private static Meta newMeta(Material type) {
        switch (type) {
            case AIR:
                return null;
            case LEATHER_HELMET:
            case LEATHER_CHESTPLATE:
            case LEATHER_LEGGINGS:
            case LEATHER_BOOTS:
                return new LeatherMeta();
            default:
                return new Meta();
        }
    }

    private static class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<Enchantment, Integer>();

        public boolean hasDisplayName() {
            return displayName != null && !displayName.isEmpty();
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String name) {
            this.displayName = name;
        }

        public boolean hasLore() {
            return lore != null && !lore.isEmpty();
        }

        public List<String> getLore() {
            return lore == null ? null : new ArrayList<String>(lore);
        }

        public void setLore(List<String> lore) {
            this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<String>(lore);
        }

        public int getEnchantLevel(Enchantment ench) {
            Integer level = enchants.get(ench);
            return level == null ? 0 : level;
        }

        public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            Integer old = enchants.put(ench, level);
            return old == null || old != level;
        }

        public boolean removeEnchant(Enchantment ench) {
            return enchants.remove(ench) != null;
        }

        boolean isEmpty() {
            return !hasDisplayName() && !hasLore() && enchants.isEmpty();
        }

        void copyFrom(Meta other) {
            displayName = other.displayName;
            lore = other.lore == null ? null : new ArrayList<String>(other.lore);
            enchants = new LinkedHashMap<Enchantment, Integer>(other.enchants);
        }

        @Override
        public Meta clone() {
            try {
                Meta clone = (Meta) super.clone();
                clone.copyFrom(this);
                return clone;
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Meta) || obj.getClass() != getClass()) {
                return false;
            }
            Meta other = (Meta) obj;
            return eq(displayName, other.displayName) && eq(lore, other.lore) && enchants.equals(other.enchants);
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 61 * hash + (displayName == null ? 0 : displayName.hashCode());
            hash = 61 * hash + (lore == null ? 0 : lore.hashCode());
            hash = 61 * hash + enchants.hashCode();
            return hash;
        }

        @Override
        public String toString() {
            return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + "}";
        }

        static boolean eq(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    private static final class LeatherMeta extends Meta implements LeatherArmorMeta {
        private static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA0, 0x65, 0x40);

        private Color color = DEFAULT_LEATHER_COLOR;

        public void setColor(Color color) {
            this.color = color == null ? DEFAULT_LEATHER_COLOR : color;
        }

        @Override
        boolean isEmpty() {
            return super.isEmpty() && color.equals(DEFAULT_LEATHER_COLOR);
        }

        @Override
        void copyFrom(Meta other) {
            super.copyFrom(other);
            if (other instanceof LeatherMeta) {
                color = ((LeatherMeta) other).color;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && color.equals(((LeatherMeta) obj).color);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + color.hashCode();
        }
    }
}
