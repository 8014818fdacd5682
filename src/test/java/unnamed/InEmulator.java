package unnamed;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the MIDlet starts headless as the README starts it, and the test class is
 * loaded again by the MIDlet's class loader, so that it sees the game's classes as the emulator loaded them (with the
 * suite's files and the emulator's record store); JUnit's annotations stay the runner's own.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    /**
     * One MIDlet serves every test class in the JVM; the first runner built starts it and all
     * later ones reuse its class loader.
     */
    private static ClassLoader midletLoader;

    public InEmulator(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static final String[] RUNNER_CLASSES = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before",
        "org.junit.After", "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.Ignore",
        "org.junit.runner.RunWith"};

    private static Class<?> load(Class<?> test) throws InitializationError {
        try {
            MIDletClassLoader loader = (MIDletClassLoader) midletLoader();
            for (int i = 0; i < RUNNER_CLASSES.length; i++) {
                loader.disableClassPreporcessing(RUNNER_CLASSES[i]);
            }
            // Initialising here runs the test class's static initialisers inside the emulator's
            // loader.
            return Class.forName(test.getName(), true, loader);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    static synchronized ClassLoader midletLoader() throws InterruptedException {
        if (midletLoader == null) {
            String base = System.getProperty("basedir", ".");
            // Deleting the emulator's home folder gives a fresh record store, so every run boots
            // through the first-run pages the tests expect.
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
            String path = new File(base, "target/classes") + File.pathSeparator + new File(base, "target/test-classes");
            // The 352x416 screen is the size MenuJobsTest's screenshot image assumes.
            Headless.main(new String[] {"--appclasspath", path, "--resizableDevice", "352", "416",
                    "com.iplay.wcp2010.WCP2010"});
            // Waits at most 200 x 50 ms = 10 s; if no MIDlet is current by then, the next line
            // throws and load reports an InitializationError.
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            midletLoader = midlet.getClass().getClassLoader();
        }
        return midletLoader;
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty folder;
     * listFiles gives null for a file or a missing path, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
