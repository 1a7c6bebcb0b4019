// Part of the phone's stand-in: Robolectric's NfcAdapter with a record of whether foreground
// dispatch is on, which Robolectric's own shadow does not keep once it is turned off.
package nfc.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class ShadowForegroundDispatch extends ShadowNfcAdapter {
    private boolean dispatching;

    @Implementation
    @Override
    protected void enableForegroundDispatch(Activity activity, PendingIntent intent,
                                            IntentFilter[] filters, String[][] techLists) {
        super.enableForegroundDispatch(activity, intent, filters, techLists);
        dispatching = true;
    }

    @Implementation
    @Override
    protected void disableForegroundDispatch(Activity activity) {
        super.disableForegroundDispatch(activity);
        dispatching = false;
    }

    public boolean isDispatching() {
        return dispatching;
    }
}
