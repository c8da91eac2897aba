package dev.beltera.project;

import dev.beltera.BelteRa;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Takes a project's biome cores from a container and starts its conversion.
 */
public final class CorePayment {
    private CorePayment() {}

    public enum Result { ACCEPTED, INSUFFICIENT, NOT_ACTIVE }

    /** Biome cores in all slots of the container. */
    public static int available(Container container) {
        int cores = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.is(BelteRa.BIOME_CORE.get())) cores += stack.getCount();
        }
        return cores;
    }

    /**
     * Only an active project can be paid for. Creative players pay nothing; otherwise exactly
     * CoreCost.forProject cores are taken in slot order, and a shortfall takes nothing. An accepted
     * payment starts the conversion.
     */
    public static Result begin(Project project, Container container, boolean creative) {
        if (!project.active()) return Result.NOT_ACTIVE;
        if (!creative) {
            int cost = CoreCost.forProject(project);
            if (available(container) < cost) return Result.INSUFFICIENT;
            int left = cost;
            for (int i = 0; i < container.getContainerSize() && left > 0; i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.is(BelteRa.BIOME_CORE.get())) continue;
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
            container.setChanged();
            project.coresPaid = cost;
        }
        project.beginConversion();
        return Result.ACCEPTED;
    }
}
