// Stand-in for Minecraft's registries: id <-> value, answering the default value for an unknown id.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    public T register(String id, T value) {
        ResourceLocation key = ResourceLocation.withDefaultNamespace(id);
        // A second value under the same id silently replaces the first here, where Minecraft's
        // registry throws on a duplicate key.
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.getOrDefault(value, defaultKey);
    }

    public T get(ResourceLocation key) {
        return byKey.getOrDefault(key, byKey.get(defaultKey));
    }

    public boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }
}
