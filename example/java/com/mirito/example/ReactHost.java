package com.mirito.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.mirito.NixLibraryPackage;
import com.zenvetra.nixsensor_lib.BluetoothLeService;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The host's part, under Robolectric. Android's: the Bluetooth adapter on, and BluetoothLeService
 * created and bound when the library asks. React Native's: NixLibraryPackage's module, called as
 * JavaScript calls it, with every event it emits and every promise it settles kept and reported.
 */
public class ReactHost {
    /** An event emitted to JavaScript, or a promise settled: "resolve" or "reject". */
    public static final class Message {
        public final String name;
        public final Object data;

        Message(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + ": " + data;
        }
    }

    public final List<Message> messages = new ArrayList<>();
    public final NativeModule module;
    private final Consumer<String> out;

    public ReactHost(Consumer<String> out) {
        this.out = out;
        ReactApplicationContext context = new ReactApplicationContext(android(), (name, data) -> report(name, data));
        module = new NixLibraryPackage().createNativeModules(context).get(0);
    }

    /** Android's part: returns the app, its Bluetooth on and BluetoothLeService ready to bind. */
    public static Application android() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Intent bind = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        return app;
    }

    private void report(String name, Object data) {
        Message message = new Message(name, data);
        messages.add(message);
        out.accept(message.toString());
    }

    /** A promise as JavaScript awaits it. */
    public Promise promise() {
        return new PromiseImpl(args -> report("resolve", args[0]),
                args -> report("reject", args[0] + " " + args[1]));
    }

    /** Calls the module's method of this name with a JavaScript caller's arguments. */
    public void call(String method, JSONArray args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = promise();
                } else if (types[i] == ReadableArray.class) {
                    JSONArray numbers = args.getJSONArray(i);
                    double[] doubles = new double[numbers.length()];
                    for (int j = 0; j < doubles.length; j++) doubles[j] = numbers.getDouble(j);
                    values[i] = JavaOnlyArray.of(doubles);
                } else {
                    values[i] = args.get(i).toString();      // a JavaScript caller's string or JSON text
                }
            }
            m.invoke(module, values);
            return;
        }
        throw new NoSuchMethodException("NixLibrary." + method);
    }

    /** Runs the main looper for this long, letting the library's own threads post to it. */
    public static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The first message of this name, or whose data names it (a toast event), or null. */
    public Message find(String name) {
        for (Message message : messages) {
            if (message.name.equals(name) || String.valueOf(message.data).contains(name)) return message;
        }
        return null;
    }

    /** Runs the main looper until a message of this name arrives, for at most 30 s. */
    public Message await(String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            Message message = find(name);
            if (message != null) return message;
            runFor(50);
        }
        throw new AssertionError("no " + name + " in " + messages);
    }
}
