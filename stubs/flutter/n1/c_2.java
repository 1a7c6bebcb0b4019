// Stand-in for the Flutter engine's plugin API (the binding that hands a plugin its activity),
// under the short name that NfcPlugin uses. The host program implements it.
package n1;

import android.app.Activity;

import r1.n_2;

public interface c_2 {
    /** The activity. */
    Activity e();

    /** The activity's lifecycle, as a HiddenLifecycleReference. */
    Object a();

    /** Adds a listener that is handed each new intent of the activity. */
    void g(n_2 listener);
}
