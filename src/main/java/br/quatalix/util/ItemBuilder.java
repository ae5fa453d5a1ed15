/*
 * Builds item stacks with a colour-coded display name and lore, and compares display names with
 * colour ignored. The create overload that takes amount and data does the work. The other create,
 * build and createWithData methods forward to it, and the short forms use amount 1 and data 0.
 */
package br.quatalix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemBuilder {

    private ItemBuilder() {
    }

    public static ItemStack create(Material material, int amount, short data, String name, String... lore) {
        final ItemStack itemStack = new ItemStack(material, amount, data);
        final ItemMeta meta = itemStack.getItemMeta();
        // When the material has no meta, the bare stack is returned and the name and lore are
        // ignored.
        if (meta == null) {
            return itemStack;
        }

        // A null name keeps the default name. A null or empty lore array leaves the lore unset,
        // and each lore line is colorized, with a null line becoming an empty one.
        if (name != null) {
            meta.setDisplayName(ChatUtil.colorize(name));
        }
        if (lore != null && lore.length > 0) {
            final List<String> translated = new ArrayList<String>();
            for (String line : Arrays.asList(lore)) {
                translated.add(ChatUtil.colorize(line));
            }
            meta.setLore(translated);
        }
        // getItemMeta hands out a copy, so the edits only take effect once the meta is set back on
        // the stack.
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    public static ItemStack create(Material material, String name, String... lore) {
        return create(material, 1, (short) 0, name, lore);
    }

    public static ItemStack build(Material material, int amount, short data, String name, String... lore) {
        return create(material, amount, data, name, lore);
    }

    public static ItemStack build(Material material, String name, String... lore) {
        return create(material, name, lore);
    }

    public static ItemStack createWithData(Material material, int amount, short data, String name, String... lore) {
        return create(material, amount, data, name, lore);
    }

    public static boolean hasDisplayName(ItemStack itemStack, String expected) {
        if (itemStack == null || !itemStack.hasItemMeta() || !itemStack.getItemMeta().hasDisplayName()) {
            return false;
        }
        // Both sides are colour-stripped and compared ignoring case, so "&6Shop" matches "shop".
        return ChatUtil.strip(itemStack.getItemMeta().getDisplayName()).equalsIgnoreCase(ChatUtil.strip(expected));
    }
}
