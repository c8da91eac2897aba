// Launcher (stand-in of Fabric Loader's mixin bootstrap service).
package launcher.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class LauncherMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Launcher"; }
    @Override public String getServiceClassName() { return LauncherMixinService.class.getName(); }
    @Override public void bootstrap() {}
}
