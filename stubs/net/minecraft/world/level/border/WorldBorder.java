// Stand-in for Minecraft 1.20.1's WorldBorder: the game's default border, 59999968 blocks wide around 0,0.
package net.minecraft.world.level.border;

public class WorldBorder {
    public double m_61959_() {
        return 59999968;
    }

    public double m_6347_() {
        return 0;
    }

    public double m_6345_() {
        return 0;
    }
}
