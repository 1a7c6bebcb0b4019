// Stand-in for the Flutter engine's plugin API (a method call from the app), under the short name
// that NfcPlugin uses. Flutter can't be had here.
package r1;

import java.util.Map;

public class j_2 {
    /** The method's name. */
    public final String a;
    /** The arguments: a JSON text, a map, or null. */
    public final Object b;

    public j_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** One key of map arguments; null without arguments. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b == null ? null : (T) ((Map<?, ?>) b).get(key);
    }
}
