// Stand-in for FML's ConfigTracker: keeps the mods' configs and loads those of a type from a folder.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    public ModConfig registerConfig(ModConfig.Type type, ModConfigSpec spec, ModContainer container) {
        ModConfig config = new ModConfig(type, spec, container.getModId() + "-" + type.extension() + ".toml");
        configs.add(config);
        return config;
    }

    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                config.getSpec().load(configBasePath.resolve(config.getFileName()));
            }
        }
    }
}
