// Stand-in for the Flutter engine's plugin API (a listener for the activity's new intents), under
// the short name that NfcPlugin uses. Flutter can't be had here.
package r1;

import android.content.Intent;

public interface n_2 {
    /** Handles a new intent; true if it was consumed. */
    boolean b(Intent intent);
}
