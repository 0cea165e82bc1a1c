// Stand-in for Forge's mod loader (the host is not served by a registry here).
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Constructs each discovered mod's @Mod class, loads its configs and posts the setup events. */
public final class ModLoader {

    private ModLoader() {
    }

    public static List<ModContainer> loadMods() throws Exception {
        LoadingModList loading = LoadingModList.get();
        ModList.set(loading);
        List<ModContainer> mods = new ArrayList<>();
        for (ModInfo info : loading.getMods()) {
            if (info.jar() == null) {
                continue;
            }
            for (String cls : modClasses(info)) {
                ModContainer c = new ModContainer(info.getModId(), new EventBus(), new ArrayList<>());
                ModLoadingContext.get().setActiveContainer(c);
                Class.forName(cls, true, ModLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
                mods.add(c);
            }
        }
        ModLoadingContext.get().setActiveContainer(null);
        for (ModContainer c : mods) {
            for (ModConfig cfg : c.configs()) {
                // SERVER configs load here at startup from config/, just as COMMON ones do. Forge
                // loads them per world when a server starts, from that world's serverconfig
                // folder.
                if (cfg.type() != ModConfig.Type.CLIENT || FMLEnvironment.dist.isClient()) {
                    cfg.spec().load(FMLPaths.CONFIGDIR.get().resolve(cfg.fileName()));
                }
            }
        }
        // Only common setup and load complete are posted here. Forge also posts the construct
        // event, side-specific setup and inter-mod events around them.
        mods.forEach(c -> c.eventBus().post(new FMLCommonSetupEvent()));
        mods.forEach(c -> c.eventBus().post(new FMLLoadCompleteEvent()));
        return mods;
    }

    /** Classes of the mod's jar annotated @Mod with its id, found by reading the class files. */
    private static List<String> modClasses(ModInfo info) throws IOException {
        List<String> out = new ArrayList<>();
        try (JarFile jar = new JarFile(info.jar().toFile())) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (!e.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(e)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                            if (!desc.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                                return null;
                            }
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String name, Object value) {
                                    if (info.getModId().equals(value)) {
                                        out.add(e.getName().replace('/', '.').replace(".class", ""));
                                    }
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
        return out;
    }
}
