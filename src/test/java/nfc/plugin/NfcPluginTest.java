/*
 * Checks the plugin's channel methods that need no tag, each test through a fresh Host. They cover
 * availability and enabled state against the NFC and GPS switches, foreground dispatch across
 * pause and resume, saved files and settings screens. Answers are compared as the text Host.run
 * gives, so a null result is the string null, and started screens follow the answer on lines of
 * their own.
 */
package nfc.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import nfc.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's jobs without a tag, each through the channel as the example joins the plugin. */
@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {
    private final Host host = new Host();

    @Test
    public void startAnswersTheChannelUntilDetached() throws Exception {
        assertEquals("not implemented", host.run("noSuchMethod"));
        assertEquals("true", host.run("isAvailable"));
        // After a configuration change the channel still answers; after a full detach it gives the
        // same answer as an unknown method.
        host.run("reattach");
        assertEquals("true", host.run("isAvailable"));
        host.run("detach");
        assertEquals("not implemented", host.run("isAvailable"));
    }

    @Test
    public void nfcStateFollowsTheSwitch() throws Exception {
        assertEquals("true", host.run("isEnabled"));
        host.run("nfc off");
        // Turning NFC off leaves the hardware present, so availability stays true while enabled
        // turns false.
        assertEquals("true", host.run("isAvailable"));
        assertEquals("false", host.run("isEnabled"));
    }

    @Test
    public void locationStateFollowsGps() throws Exception {
        assertEquals("true", host.run("isLocationEnabled"));
        host.run("gps off");
        assertEquals("false", host.run("isLocationEnabled"));
    }

    @Test
    public void tagListenerDrivesForegroundDispatch() throws Exception {
        assertEquals("true", host.run("startTagListener"));
        assertTrue(host.dispatching());
        // While the listener runs, pause turns dispatch off and resume turns it back on. After
        // stopTagListener, resume leaves it off, and with NFC off the listener won't start.
        assertEquals("dispatch off", host.run("pause"));
        assertEquals("dispatch on", host.run("resume"));
        assertEquals("null", host.run("stopTagListener"));
        assertFalse(host.dispatching());
        host.run("pause");
        assertEquals("dispatch off", host.run("resume"));
        host.run("nfc off");
        assertEquals("false", host.run("startTagListener"));
        assertFalse(host.dispatching());
    }

    @Test
    public void savedFilesHoldTheData() throws Exception {
        String path = host.run("saveConfig {\"filename\":\"c.json\",\"filedata\":\"{\\\"a\\\":1}\",\"app_sub_dir\":\"cfg\"}");
        assertTrue(path, path.endsWith("/cfg/c.json"));
        assertEquals("{\"a\":1}", Files.readString(Paths.get(path)));
        // The map form sends filedata as bytes, with 255 turning into -1, and the file holds them
        // unchanged.
        path = host.run("saveFile map {\"filename\":\"d.bin\",\"filedata\":[1,2,255],\"app_sub_dir\":\"bin\"}");
        assertArrayEquals(new byte[]{1, 2, -1}, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void badArgumentsAnswerBadParameter() throws Exception {
        assertEquals("error saveConfig: saveConfig: BAD_PARAMETER, arguments: not json",
                host.run("saveConfig not json"));
    }

    @Test
    public void settingsScreensStart() throws Exception {
        // Each settings call answers null and starts one activity; the details screen names the
        // package of the app Robolectric runs.
        assertEquals("null\nstarted android.settings.APPLICATION_DETAILS_SETTINGS package:org.robolectric.default",
                host.run("openAppDetailsSettings"));
        assertEquals("null\nstarted android.settings.NFC_SETTINGS", host.run("openNfcSysSettings"));
        assertEquals("null\nstarted android.settings.BLUETOOTH_SETTINGS", host.run("openBluetoothSysSettings"));
        assertEquals("null\nstarted android.settings.LOCATION_SOURCE_SETTINGS", host.run("openLocationSysSettings"));
    }

    @Test
    public void sessionsAndTipsAreNoOps() throws Exception {
        assertEquals("true", host.run("startSession"));
        assertEquals("null", host.run("stopSession"));
        assertEquals("null", host.run("setTips"));
    }
}
