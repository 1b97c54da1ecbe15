package de.tornera.material;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.MaterialDevice;

@RunWith(RobolectricTestRunner.class)
public class MaterialActivityTest {
    @Test
    public void startsAtTheLoginFormAndLogsIn() {
        MaterialDevice device = JobSupport.start();
        String login = device.show();
        assertTrue(login, login.contains("[input Firmencode]") && login.contains("[button] Anmelden"));
        device.close();
        device = JobSupport.login("admin@demo.test");
        JobSupport.menu(device, "Bestand");
        assertTrue(device.show(), device.show().contains("Hauptlager"));
        device.close();
    }
}
