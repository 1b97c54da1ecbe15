package de.tornera.material;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import stub.backend.MaterialBackend;
import stub.device.MaterialDevice;

/**
 * Starts the backend stand-in once for the whole run and drives MaterialActivity through the
 * device stand-in, as a user does. The backend's data is shared by all tests.
 */
final class JobSupport {
    private JobSupport() {
    }

    static MaterialDevice start() {
        if (System.getProperty("material.api") == null) {
            try {
                System.setProperty("material.api", MaterialBackend.start(0).url());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new MaterialDevice();
    }

    /** Starts the app and logs in with the demo company; the menu is shown afterwards. */
    static MaterialDevice login(String email) {
        MaterialDevice device = start();
        device.run("type Firmencode = DEMO");
        device.run("type E-Mail = " + email);
        device.run("type Passwort = demo1234");
        device.run("tap Anmelden");
        assertTrue(device.show(), device.show().contains("Firma DEMO"));
        return device;
    }

    /** Pages through the dashboard menu until the entry is there and taps it. */
    static void menu(MaterialDevice device, String label) {
        while (device.show().contains("[button] ‹\n")) device.run("tap ‹");
        while (device.run("tap " + label).startsWith("!")) {
            assertTrue("no menu entry " + label, device.show().contains("[button] ›\n"));
            device.run("tap ›");
        }
    }

    /** Runs the commands one after another and fails on the first that is refused. */
    static void run(MaterialDevice device, String... commands) {
        for (String command : commands) {
            String answer = device.run(command);
            assertTrue(command + ": " + answer + "\n" + device.show(), !answer.startsWith("!"));
        }
    }
}
