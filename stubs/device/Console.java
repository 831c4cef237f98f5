/*
 * Starts the app on the device stand-in and reads the user's commands from standard input, one a
 * line, printing what the app says after each (README lists the commands). Robolectric is the host:
 * main() runs this class through JUnit so that the app and Device live in Robolectric's sandbox.
 */
package device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {Voice.class, MediaPlayerShadow.class})
public class Console {
    public static void main(String[] args) throws Exception {
        // the app's and the host's own logging goes to a file; the terminal shows what the user sees
        System.setErr(new java.io.PrintStream(new java.io.FileOutputStream("target/device.log"), true, "UTF-8"));
        Result r = JUnitCore.runClasses(Console.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server.LibraryServer.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // settings stored before the start, as -Dapp.settings=key=value,key=value
        Map<String, Object> settings = new HashMap<>();
        for (String a : System.getProperty("app.settings", "").split(",")) {
            String[] kv = a.split("=", 2);
            if (kv.length == 2)
                settings.put(kv[0], kv[1].equals("true") || kv[1].equals("false") ? (Object) Boolean.valueOf(kv[1]) : kv[1]);
        }
        Device d = Device.start(settings);
        System.out.print(d.flush());
        System.out.print("> ");
        System.out.flush();
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            System.out.print(d.run(line));
            System.out.print("> ");
            System.out.flush();
        }
    }
}
