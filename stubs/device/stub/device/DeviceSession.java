// Part of the device stand-in: the session that Robolectric runs, reading commands from standard
// input until it ends or says "quit".
package stub.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSession {
    @Test
    public void session() throws Exception {
        MaterialDevice device = new MaterialDevice();
        System.out.println(device.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) System.out.println(device.run(line));
            System.out.print("> ");
            System.out.flush();
        }
        device.close();
    }
}
