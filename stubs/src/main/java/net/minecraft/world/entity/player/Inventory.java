// Stand-in for Minecraft's player Inventory: 36 slots; adding tops up stacks, then fills empty slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] slots = new ItemStack[36];

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /** Takes what fits, shrinking the given stack by it; true when anything was taken. */
    public boolean add(ItemStack stack) {
        int before = stack.getCount();
        for (ItemStack slot : slots) {
            if (stack.isEmpty()) break;
            if (!slot.isEmpty() && slot.getItem() == stack.getItem()) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < slots.length && !stack.isEmpty(); i++) {
            if (slots[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots[i] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        return stack.getCount() < before;
    }

    public int countItem(Item item) {
        int count = 0;
        for (ItemStack slot : slots) {
            if (slot.getItem() == item) count += slot.getCount();
        }
        return count;
    }
}
