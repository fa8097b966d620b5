// Stand-in for the Paper server API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

/** 36 storage slots, the first of them the main hand, and the off hand. */
public final class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];
    private ItemStack offHand;

    /**
     * The main hand is always slot 0 and gives null when empty here; Bukkit uses the selected
     * hotbar slot and gives air.
     */
    public ItemStack getItemInMainHand() {
        return storage[0];
    }

    public void setItemInMainHand(ItemStack item) {
        storage[0] = item;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    /** Fills similar stacks up to 64, then empty slots; returns what did not fit, by argument index. */
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < storage.length && rest.getAmount() > 0; slot++) {
                    if (pass == 1 && storage[slot] == null) {
                        storage[slot] = rest.clone();
                        storage[slot].setAmount(0);
                    }
                    if (storage[slot] != null && storage[slot].isSimilar(rest)) {
                        // Every stack caps at 64 here, while Bukkit uses each material's own
                        // maximum.
                        int moved = Math.min(rest.getAmount(), 64 - storage[slot].getAmount());
                        storage[slot].setAmount(storage[slot].getAmount() + moved);
                        rest.setAmount(rest.getAmount() - moved);
                    }
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
