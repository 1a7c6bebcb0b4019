// Stand-in for the Flutter engine's plugin API (a plugin that is told of the host activity),
// under the short name that NfcPlugin uses. Flutter can't be had here.
package n1;

public interface a_2 {
    /** Attached to an activity. */
    void d(c_2 binding);

    /** Detached from the activity for a configuration change. */
    void g();

    /** Attached again to the activity after a configuration change. */
    void h(c_2 binding);

    /** Detached from the activity. */
    void i();
}
