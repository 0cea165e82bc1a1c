// Stand-in for Forge's transforming class loader (the host is not served by a registry here).
package net.minecraftforge.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Child-first loader for the game's and the mods' classes. The JDK, the libraries and the
 * launcher's own classes (Forge's early loading layer) stay with the parent, one copy each.
 */
public class GameClassLoader extends URLClassLoader {

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
        "net.minecraftforge.bootstrap.", "net.minecraftforge.fml.loading.", "net.minecraftforge.api.distmarker.",
        "net.minecraftforge.forgespi."
    };

    static {
        registerAsParallelCapable();
    }

    public GameClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String p : PARENT_FIRST) {
            if (name.startsWith(p)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                bytes = transform(name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** The class file from this loader's own jars, or null. */
    public byte[] classBytes(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Passes each class through Mixin's transformer, once Mixin is ready. */
    private static byte[] transform(String name, byte[] bytes) {
        return HostMixinService.transformer == null ? bytes
                : HostMixinService.transformer.transformClassBytes(name, name, bytes);
    }
}
