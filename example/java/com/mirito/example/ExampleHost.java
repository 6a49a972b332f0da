package com.mirito.example;

import com.mirito.standin.StandInSensor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The example: a React Native app's calls to NixLibrary, one a line of a calls file, made under
 * Robolectric with a stand-in sensor nearby. Each line is a method's name and, as a JSON array,
 * the arguments a JavaScript caller passes; every promise settled and every event emitted is
 * printed. Start: mvn -q test-compile exec:exec [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static void main(String[] args) {
        System.setProperty("example.calls", args[0]);
        int failures = 0;
        for (Failure failure : new JUnitCore().run(ExampleHost.class).getFailures()) {
            System.out.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ReactHost host = new ReactHost(message -> System.out.println("  " + message));
        StandInSensor sensor = new StandInSensor("C4:7F:51:00:00:01", "Nix Pro 2", -52);
        sensor.setSample(4200, 3100, 2500);
        for (String line : Files.readAllLines(Path.of(System.getProperty("example.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] call = line.split(" ", 2);
            try {
                host.call(call[0], new JSONArray(call.length > 1 ? call[1] : "[]"));
                ReactHost.runFor(3000);
            } catch (Exception e) {
                System.out.println("  threw " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
