// Stand-in for Minecraft 1.20.1's ResourceLocation: a namespaced id such as minecraft:zombie.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * Parses namespace:path, the namespace being minecraft when none is given; null when the id
     * holds a character that a resource location may not.
     */
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 1 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        boolean valid = namespace.matches("[a-z0-9_.-]*") && path.matches("[a-z0-9_./-]*");
        return valid ? new ResourceLocation(namespace, path) : null;
    }

    public String m_135827_() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
