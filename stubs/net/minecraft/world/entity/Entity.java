// Stand-in for Minecraft 1.20.1's Entity: a thing of some type at a block of a level.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class Entity {
    public enum RemovalReason {
        DISCARDED
    }

    /** The level that took the entity in, set by ServerLevel.addFreshEntity. */
    public ServerLevel level;
    private final EntityType<?> type;
    private final BlockPos pos;
    private boolean removed;

    public Entity(EntityType<?> type, BlockPos pos) {
        this.type = type;
        this.pos = pos;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public BlockPos m_20183_() {
        return pos;
    }

    /**
     * Game LivingEntity also needs health; here, not removed suffices.
     */
    public boolean m_6084_() {
        return !removed;
    }

    public void m_142687_(RemovalReason reason) {
        removed = true;
        if (level != null) {
            level.entities.remove(this);
        }
    }
}
