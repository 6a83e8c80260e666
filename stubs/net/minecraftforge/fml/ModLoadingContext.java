// Stand-in for Forge's ModLoadingContext: binds a mod's config spec to its file in the config folder.
package net.minecraftforge.fml;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    /** The config folder; the host may point it elsewhere before the mod loads. */
    public Path configDir = Path.of("config");

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * The type argument is ignored here.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        spec.bind(configDir.resolve(fileName));
    }
}
