package com.meldemex.horsepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.CalculatorCanvas;

public class MainMidletTest {
    static MainMidlet midlet;

    @BeforeClass
    public static void startInEmulator() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "com.meldemex.horsepower.MainMidlet"});
        for (int i = 0; i < 200 && midlet == null; i++) {
            if (MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) {
                midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
            } else {
                Thread.sleep(50);
            }
        }
        assertNotNull("MainMidlet did not start", midlet);
    }

    static String keys(String phoneKeys) {
        CalculatorCanvas canvas = midlet.getCalcCanvas();
        for (int i = 0; i < phoneKeys.length(); i++) {
            char key = phoneKeys.charAt(i);
            if (key == ' ') continue;
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
        return midlet.getStateMachine().displayText;
    }

    @Test
    public void addsTwelveAndThree() {
        assertEquals("15.", keys("1 2 * 4 3 * 6"));
    }
}
