package cz.peltetix.android.T650;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what the user and the phone do (grants the permissions, switches Bluetooth on,
 * pairs the instrument stand-in), launches MainAct, prints the texts on the screen and writes
 * target/MainAct.png. Run with: mvn -B test -Dtest=StartHarness
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Test
    public void start() throws Exception {
        Host.grantAll();
        new T650StandIn().start();
        MainAct main = Host.startMain();
        for (String text : Host.texts(main.getWindow().getDecorView()))
            System.out.println(text);
        File png = new File("target/MainAct.png");
        Host.png(main, png);
        System.out.println("screen written to " + png.getAbsolutePath());
    }
}
