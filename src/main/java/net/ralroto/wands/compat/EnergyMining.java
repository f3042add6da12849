/*
 * Decides whether a wand item's energy can pay for mining a block, then charges it. prepare checks
 * eligibility, the item energy capability, creative mode and stored energy, and returns a Check. A
 * ready Check holds a deferred action that later calls consumeTransferEnergy. That action takes
 * energy from the current stack in the player's slot, or falls back to the item's normal mineBlock
 * hook when no energy could be taken.
 */
package net.ralroto.wands.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.ralroto.wands.WandsMod;

public final class EnergyMining {
    private static final int DEFAULT_ENERGY_PER_BLOCK = 400;
    /**
     * Caps the extraction loop so a handler that keeps returning small positive amounts cannot
     * spin without end.
     */
    private static final int MAX_EXTRACT_STEPS = 64;

    private EnergyMining() {}

    public static boolean hasEnergyCapability(ItemStack stack, Player player, int slot) {
        if (!isEligibleStack(stack)) {
            return false;
        }
        EnergyHandler energy = getTransferEnergy(stack, player, slot);
        return energy != null && energy.getCapacityAsLong() > 0L;
    }

    public static PoweredMining.Check prepare(
        ItemStack wand,
        Level level,
        BlockPos pos,
        BlockState state,
        Player player,
        int slot,
        boolean eligible
    ) {
        // A missing capacity, like an ineligible stack, reports UNRECOGNIZED so callers can treat
        // the wand as unpowered rather than as low on energy.
        if (!isEligibleStack(wand)) {
            return PoweredMining.Check.UNRECOGNIZED;
        }

        BlockPos immutablePos = pos.immutable();
        EnergyHandler energy = getTransferEnergy(wand, player, slot);
        if (energy == null || energy.getCapacityAsLong() <= 0L) {
            return PoweredMining.Check.UNRECOGNIZED;
        }

        if (!eligible) {
            return PoweredMining.Check.INELIGIBLE;
        }
        // No energy cost in creative.
        if (player != null && player.getAbilities().instabuild) {
            return PoweredMining.Check.ready(() -> {});
        }

        long configuredCost = configuredCost();
        long capacity = energy.getCapacityAsLong();
        // The cost is capped at capacity so a small battery can still mine; e.g. configured 400
        // with capacity 250 gives cost 250, and 100 stored then yields INSUFFICIENT_ENERGY.
        long cost = configuredCost == 0L ? 0L : Math.min(configuredCost, capacity);
        if (cost > 0L && energy.getAmountAsLong() < cost) {
            return PoweredMining.Check.INSUFFICIENT_ENERGY;
        }
        if (cost == 0L) {
            return PoweredMining.Check.ready(() -> {});
        }

        // extract takes an int, so a long cost is clamped to Integer.MAX_VALUE.
        int amount = (int)Math.min(cost, Integer.MAX_VALUE);
        int extracted;
        // The root transaction is closed without commit, so this extraction is only a trial; its
        // result just decides whether the deferred action charges energy or falls back to
        // mineBlock.
        try (Transaction transaction = Transaction.openRoot()) {
            extracted = energy.extract(amount, transaction);
        }
        return PoweredMining.Check.ready(() ->
            consumeTransferEnergy(wand, level, immutablePos, state, player, slot, amount, extracted > 0)
        );
    }

    private static boolean isEligibleStack(ItemStack stack) {
        return stack != null
            && !stack.isEmpty()
            && !stack.isDamageableItem()
            && (WandsMod.config == null || WandsMod.config.enable_powered_tools);
    }

    private static int configuredCost() {
        // A negative configured cost clamps to 0, which prepare treats as free mining; with no
        // config loaded the 400 default applies.
        return WandsMod.config != null
            ? Math.max(0, WandsMod.config.powered_tool_energy_per_block)
            : DEFAULT_ENERGY_PER_BLOCK;
    }

    /**
     * Prefers the stack now in the slot, if it is the same item, because the captured stack may
     * have been replaced before the deferred action runs.
     */
    private static ItemStack resolveLiveStack(ItemStack captured, Player player, int slot) {
        if (player != null && slot >= 0 && slot < player.getInventory().getContainerSize()) {
            ItemStack liveStack = player.getInventory().getItem(slot);
            if (!liveStack.isEmpty() && liveStack.getItem() == captured.getItem()) {
                return liveStack;
            }
        }
        return captured;
    }

    private static EnergyHandler getTransferEnergy(ItemStack stack, Player player, int slot) {
        // Slot-based access is used only when the slot holds this exact stack instance, so changes
        // are written back to the inventory; otherwise the stack is accessed on its own.
        ItemAccess access = player != null
            && slot >= 0
            && slot < player.getInventory().getContainerSize()
            && player.getInventory().getItem(slot) == stack
            ? ItemAccess.forPlayerSlot(player, slot)
            : ItemAccess.forStack(stack);
        return access.getCapability(Capabilities.Energy.ITEM);
    }

    private static void consumeTransferEnergy(
        ItemStack captured,
        Level level,
        BlockPos pos,
        BlockState state,
        Player player,
        int slot,
        int cost,
        boolean canExtractEnergy
    ) {
        ItemStack wand = resolveLiveStack(captured, player, slot);
        if (canExtractEnergy) {
            EnergyHandler energy = getTransferEnergy(wand, player, slot);
            if (energy != null) {
                try (Transaction transaction = Transaction.openRoot()) {
                    int remaining = cost;
                    // Repeats extraction until the cost is met, a call yields nothing, or the step
                    // cap is reached; whatever was taken is then committed even if short of the
                    // cost.
                    for (int step = 0; step < MAX_EXTRACT_STEPS && remaining > 0; step++) {
                        int extracted = energy.extract(remaining, transaction);
                        if (extracted <= 0) {
                            break;
                        }
                        remaining -= extracted;
                    }
                    transaction.commit();
                }
                return;
            }
        }

        // Reached when the trial extracted nothing or the handler is gone, so the wand's ordinary
        // mineBlock behaviour runs instead.
        if (level != null && player != null) {
            wand.mineBlock(level, state, pos, player);
        }
    }
}
