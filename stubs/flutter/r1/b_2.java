// Stand-in for the Flutter engine's binary messenger, which joins the app and the plugins' channels.
// Flutter can't be had here: it carries the app's calls to the handler set for a channel name and
// the plugins' events back to the app, as objects rather than encoded messages.
package r1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class b_2 {
    private final Map<String, k_2.c_2> handlers = new HashMap<>();
    private final BiConsumer<String, j_2> app;

    /** app receives each event, with the name of the channel that sent it. */
    public b_2(BiConsumer<String, j_2> app) {
        this.app = app;
    }

    void setHandler(String channel, k_2.c_2 handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, j_2 event) {
        app.accept(channel, event);
    }

    /** The app's call; a channel with no handler answers not implemented. */
    public void call(String channel, j_2 call, k_2.d_2 result) {
        k_2.c_2 handler = handlers.get(channel);
        if (handler == null) {
            result.c();
        } else {
            // The handler runs at once, so its answer is in before call returns; the engine
            // delivers the app's messages asynchronously.
            handler.b(call, result);
        }
    }
}
