// Stand-in for Minecraft 1.20.1's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, BlockPos pos) {
        super(type, pos);
    }
}
