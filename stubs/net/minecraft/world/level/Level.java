// Stand-in for Minecraft 1.20.1's Level: this host only has server levels.
package net.minecraft.world.level;

public abstract class Level {
    /**
     * Always server side here.
     */
    public boolean m_5776_() {
        return false;
    }
}
