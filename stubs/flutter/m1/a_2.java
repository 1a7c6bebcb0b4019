// Stand-in for the Flutter engine's plugin API (a plugin attached to the engine), under the short
// name that NfcPlugin uses. Flutter can't be had here; this holds only what the plugin calls.
package m1;

public interface a_2 {
    /** The plugin is attached to the engine. */
    void e(b_2 binding);

    /** The plugin is detached from the engine. */
    void f(b_2 binding);

    /** What the engine hands a plugin when it attaches: its messenger. */
    class b_2 {
        private final r1.b_2 messenger;

        public b_2(r1.b_2 messenger) {
            this.messenger = messenger;
        }

        public r1.b_2 b() {
            return messenger;
        }
    }
}
