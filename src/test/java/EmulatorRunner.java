import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class against the real game in MicroEmulator: starts MainMidlet headless with the
 * game's descriptor, then loads the test class through the MIDlet's own class loader, so that the
 * test sees the same GameScreen, MainMidlet and resources as the running game. The MIDlet is
 * handed to the test through its static field midlet. One emulator per JVM.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner
{
    public EmulatorRunner(Class<?> testClass) throws Exception
    {
        super(loadInEmulator(testClass));
    }

    private static Class<?> loadInEmulator(Class<?> testClass) throws Exception
    {
        Thread host = new Thread()
        {
            public void run()
            {
                Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "src/main/jad/game.jad", "--rms", "memory", "MainMidlet"});
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new IllegalStateException("MicroEmulator did not start the MIDlet");
            }
            Thread.sleep(50);
        }
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith"};
        for (int i = 0; i < shared.length; i++)
        {
            loader.disableClassPreporcessing(shared[i]);
        }
        Class<?> loaded = loader.loadClass(testClass.getName());
        loaded.getField("midlet").set(null, midlet);
        return loaded;
    }
}
