// Stand-in for Minecraft 1.20.1's Mob.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Mob extends LivingEntity {
    public Mob(EntityType<?> type, BlockPos pos) {
        super(type, pos);
    }
}
