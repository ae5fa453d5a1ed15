// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
        // A null type throws here, while Bukkit's ItemStack checks for a missing type and returns
        // -1.
        return type.getMaxStackSize();
    }

    // No level cap and no check that the enchantment suits the item.
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        if (meta == null) {
            meta = newMeta(type);
        }
        // On AIR newMeta gives null, so this call throws; Bukkit skips the enchantment when the
        // item can take no meta.
        meta.addEnchant(ench, level, true);
    }

    // Returns the level it had (0 when it had none).
    public int removeEnchantment(Enchantment ench) {
        if (meta == null) {
            return 0;
        }
        int had = meta.getEnchantLevel(ench);
        meta.removeEnchant(ench);
        return had;
    }

    // Always a copy: changes count only once handed back through setItemMeta.
    public ItemMeta getItemMeta() {
        return meta == null ? newMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        Meta fresh = itemMeta instanceof Meta ? newMeta(type) : null;
        if (fresh != null) {
            fresh.copyFrom((Meta) itemMeta);
        }
        meta = fresh;
        return itemMeta == null || fresh != null;
    }

    // Same kind of item, ignoring the amount.
    public boolean isSimilar(ItemStack stack) {
        return stack != null && stack.type == type && stack.durability == durability
                && Objects.equals(metaOrNull(), stack.metaOrNull());
    }

    private Meta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack && ((ItemStack) obj).amount == amount && isSimilar((ItemStack) obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, metaOrNull());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, durability);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        // Three STONE of durability 2 with no meta give "3 x STONE:2", a format unlike Bukkit's
        // "ItemStack{...}" text.
        return amount + " x " + type + (durability != 0 ? ":" + durability : "") + (hasItemMeta() ? " " + meta : "");
    }

    // Stand-in: the real server makes metas through its ItemFactory. Air has none; leather armour
    // gets the dyeable kind.
    private static Meta newMeta(Material type) {
        if (type == Material.AIR) {
            return null;
        }
        return type.name().startsWith("LEATHER_") ? new LeatherMeta() : new Meta();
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
            return enchants.getOrDefault(ench, 0);
        }

        public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            // Stores any level whatever ignoreLevelRestriction says, while Bukkit with the flag
            // false refuses levels outside the enchantment's allowed range.
            return !Integer.valueOf(level).equals(enchants.put(ench, level));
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
            Meta copy = this instanceof LeatherMeta ? new LeatherMeta() : new Meta();
            copy.copyFrom(this);
            return copy;
        }

        // Compared as a list of the stored values; LeatherMeta adds its colour.
        List<Object> state() {
            return Arrays.<Object>asList(displayName, lore, enchants);
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj.getClass() == getClass() && ((Meta) obj).state().equals(state());
        }

        @Override
        public int hashCode() {
            return state().hashCode();
        }

        @Override
        public String toString() {
            return state().toString();
        }
    }

    private static final class LeatherMeta extends Meta implements LeatherArmorMeta {
        // null = not dyed
        private Color color;

        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        boolean isEmpty() {
            return super.isEmpty() && color == null;
        }

        @Override
        void copyFrom(Meta other) {
            super.copyFrom(other);
            if (other instanceof LeatherMeta) {
                color = ((LeatherMeta) other).color;
            }
        }

        @Override
        List<Object> state() {
            List<Object> all = new ArrayList<Object>(super.state());
            all.add(color);
            return all;
        }
    }
}
