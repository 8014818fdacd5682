package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside MicroEmulator: the MIDlet starts headless as the README starts it, and the test class is
 * loaded again on top of the MIDlet's class loader, so that it sees the game's classes as the emulator loaded them
 * (with the suite's files and the emulator's record store) while JUnit stays the runner's own.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    private static ClassLoader midletLoader;

    public InEmulator(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static Class<?> load(final Class<?> test) throws InitializationError {
        try {
            ClassLoader loader = new ClassLoader(midletLoader()) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (name.startsWith("org.junit.") || name.startsWith("org.hamcrest.")) {
                        return test.getClassLoader().loadClass(name);
                    }
                    if (!name.startsWith(test.getName())) {
                        return super.loadClass(name, resolve);
                    }
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        byte[] bytes = read(name.replace('.', '/') + ".class");
                        c = defineClass(name, bytes, 0, bytes.length);
                    }
                    return c;
                }
            };
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static byte[] read(String resource) throws ClassNotFoundException {
        try {
            InputStream in = InEmulator.class.getClassLoader().getResourceAsStream(resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new ClassNotFoundException(resource, e);
        }
    }

    static synchronized ClassLoader midletLoader() throws InterruptedException {
        if (midletLoader == null) {
            String base = System.getProperty("basedir", ".");
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
            String path = new File(base, "target/classes") + File.pathSeparator + new File(base, "target/test-classes");
            Headless.main(new String[] {"--appclasspath", path, "--resizableDevice", "352", "416",
                    "com.iplay.wcp2010.WCP2010"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            midletLoader = midlet.getClass().getClassLoader();
        }
        return midletLoader;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
