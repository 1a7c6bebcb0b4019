/*
 * Drives NfcPlugin as the app and the engine would. The constructor readies a resumed activity
 * with NFC present and on, then hands the plugin the engine's binding through e and an activity
 * binding through d. run() picks by a line's first word between a lifecycle or setting change, a
 * tag delivered as a new intent, and a method call through the messenger. Events, answers and
 * started activities all go into the shared list out, which each run() clears first and joins at
 * the end.
 */
package nfc.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nfc.plugin.NfcPlugin;
import nfc.stubs.Iso15693Tag;
import nfc.stubs.ShadowForegroundDispatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import r1.j_2;
import r1.k_2;

/**
 * The host program, under Robolectric: a phone with NFC hardware switched on, the app's activity,
 * and the Flutter engine's part, which joins the plugin to the app's channel. run() takes one line
 * as the app would send it and gives back what the app sees.
 */
public class Host {
    public static final String CHANNEL = "com.kgp/nfc_plugin";

    /**
     * setup() takes the activity through create, start and resume, so it is already resumed when
     * the plugin gets its binding.
     */
    private final ActivityController<HostActivity> controller =
            Robolectric.buildActivity(HostActivity.class).setup();
    private final HostActivity activity = controller.get();
    private final List<String> out = new ArrayList<>();
    /**
     * Each event the plugin sends becomes one line: "event", the method name, then the arguments
     * as string concatenation prints them, for example event onTagDiscovery followed by its JSON.
     */
    private final r1.b_2 messenger =
            new r1.b_2((channel, event) -> out.add("event " + event.a + " " + event.b));
    private final m1.a_2.b_2 engine = new m1.a_2.b_2(messenger);
    private final NfcPlugin plugin = new NfcPlugin();

    public Host() {
        // Feature and adapter are set before the plugin gets any binding, so anything it checks
        // then already sees NFC present and on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc(true);
        plugin.e(engine);
        plugin.d(activity.attach());
    }

    /** What the app sees after the line: answers, events and the screens that were started. */
    public String run(String line) throws JSONException {
        out.clear();
        // Words are split on single spaces. nfc, gps and tag read a second word, and nfc and gps
        // treat anything but on as off.
        String[] words = line.trim().split(" ");
        switch (words[0]) {
            case "pause":
                controller.pause();
                out.add("dispatch " + (dispatching() ? "on" : "off"));
                break;
            case "resume":
                controller.resume();
                out.add("dispatch " + (dispatching() ? "on" : "off"));
                break;
            case "reattach": // as for a configuration change
                // The order copies a configuration change: g, then the activity's binding is
                // dropped with its intent listeners, then h gets a fresh binding, so later intents
                // reach only listeners added through the new one.
                plugin.g();
                activity.detach();
                plugin.h(activity.attach());
                break;
            case "detach":
                // i, then the binding is dropped, then f gets the engine's binding; the tests
                // expect later calls to answer not implemented.
                plugin.i();
                activity.detach();
                plugin.f(engine);
                break;
            case "nfc":
                nfc(words[1].equals("on"));
                break;
            case "gps":
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, words[1].equals("on"));
                break;
            case "tag":
                // Words after the UID name technologies, so "tag E002000012345678 NfcA" gives
                // {NfcA}; with none the array is empty and Iso15693Tag.create falls back to NfcV
                // alone.
                String[] technologies = new String[words.length - 2];
                System.arraycopy(words, 2, technologies, 0, technologies.length);
                // The intent reaches only the listeners of the binding attached at this moment,
                // through HostActivity.onNewIntent; any events they send show up in this line's
                // output.
                controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                        .putExtra(NfcAdapter.EXTRA_TAG, Iso15693Tag.create(words[1], technologies)));
                break;
            default:
                // Splitting in two keeps the spaces inside the argument text. A "map " prefix
                // turns the rest into a Map; otherwise the text goes on as a plain String, JSON or
                // not.
                String[] call = line.trim().split(" ", 2);
                Object arguments = null;
                if (call.length > 1) {
                    arguments = call[1].startsWith("map ") ? map(new JSONObject(call[1].substring(4))) : call[1];
                }
                messenger.call(CHANNEL, new j_2(call[0], arguments), new k_2.d_2() {
                    @Override
                    public void a(Object result) {
                        // Byte arrays print as hex and anything else through String.valueOf, so a
                        // null answer prints as null.
                        out.add(result instanceof byte[] ? hex((byte[]) result) : String.valueOf(result));
                    }

                    @Override
                    public void b(String errorCode, String errorMessage, Object errorDetails) {
                        out.add("error " + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void c() {
                        out.add("not implemented");
                    }
                });
        }
        // Every activity started during this line is drained in start order, after the answers.
        // Each one is taken off Robolectric's list, so the next line won't report it again.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.add("started " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
        }
        return String.join("\n", out);
    }

    public boolean dispatching() {
        ShadowForegroundDispatch adapter = Shadow.extract(NfcAdapter.getDefaultAdapter(activity));
        return adapter.isDispatching();
    }

    private void nfc(boolean on) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(on);
    }

    /** Map arguments, as the app sends them; a list of numbers is bytes, as a Uint8List is. */
    private static Map<String, Object> map(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray list = (JSONArray) value;
                byte[] bytes = new byte[list.length()];
                for (int i = 0; i < bytes.length; i++) {
                    // The cast keeps the low 8 bits: 255 becomes -1 and 256 becomes 0. Values
                    // other than arrays pass on as JSONObject gives them.
                    bytes[i] = (byte) list.getInt(i);
                }
                value = bytes;
            }
            map.put(key, value);
        }
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so -1 gives FF and 10 gives 0A.
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
