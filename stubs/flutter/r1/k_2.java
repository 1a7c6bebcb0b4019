// Stand-in for the Flutter engine's plugin API (a method channel), under the short name that
// NfcPlugin uses. Flutter can't be had here: calls and events pass through the messenger r1.b_2.
package r1;

public class k_2 {
    private final b_2 messenger;
    private final String name;

    public k_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the app's calls on this channel; null clears it. */
    public void e(c_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** Sends an event to the app. */
    public void c(String method, Object arguments) {
        // Flutter's MethodChannel encodes the call with its codec into bytes, but this stub passes
        // the j_2 object itself to the messenger.
        messenger.send(name, new j_2(method, arguments));
    }

    /** Takes the app's calls. */
    public interface c_2 {
        void b(j_2 call, d_2 result);
    }

    /** The answer to one call. */
    public interface d_2 {
        void a(Object result);

        void b(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }
}
