// Stand-in for Minecraft's ResourceLocation (the host is not served by a registry here).
package net.minecraft.resources;

/** A namespaced id, "namespace:path"; without a namespace it is minecraft's. */
public final class ResourceLocation implements Comparable<ResourceLocation> {

    private final String namespace;
    private final String path;

    public ResourceLocation(String id) {
        int i = id.indexOf(':');
        this.namespace = i >= 0 ? id.substring(0, i) : "minecraft";
        this.path = i >= 0 ? id.substring(i + 1) : id;
        // A '/' in the namespace passes here and an empty namespace throws; Minecraft rejects the
        // former and reads ':x' as minecraft:x.
        if (namespace.isEmpty() || path.isEmpty() || !(namespace + path).matches("[a-z0-9_.\\-/]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + id);
        }
    }

    /** getNamespace(). */
    public String m_135827_() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
