// Stand-in for Forge's ForgeRegistries: the entity type registry, holding some of the game's types at start.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class ForgeRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPES = new Registry<>();

    static {
        // Forge's entity type registry holds every vanilla and modded type, but this stub starts
        // with only these eight, so a lookup of any other id gives null or false.
        for (String id : new String[]{"zombie", "skeleton", "spider", "creeper"}) {
            ENTITY_TYPES.register(new ResourceLocation("minecraft", id), new EntityType<>(MobCategory.MONSTER));
        }
        for (String id : new String[]{"chicken", "cow", "pig", "sheep"}) {
            ENTITY_TYPES.register(new ResourceLocation("minecraft", id), new EntityType<>(MobCategory.CREATURE));
        }
    }

    public static class Registry<V> {
        private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

        public void register(ResourceLocation key, V value) {
            entries.put(key, value);
        }

        public boolean containsKey(ResourceLocation key) {
            return entries.containsKey(key);
        }

        public Collection<V> getValues() {
            return entries.values();
        }

        public V getValue(ResourceLocation key) {
            return entries.get(key);
        }

        public ResourceLocation getKey(V value) {
            for (Map.Entry<ResourceLocation, V> entry : entries.entrySet()) {
                if (entry.getValue() == value) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }
}
