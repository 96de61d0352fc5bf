// Stand-in for FML's ModContainer: a loaded mod; its configs are tracked and loaded from config/.
package net.neoforged.fml;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        ConfigTracker.INSTANCE.registerConfig(type, spec, this);
        ConfigTracker.INSTANCE.loadConfigs(type, FMLPaths.CONFIGDIR.get());
    }
}
