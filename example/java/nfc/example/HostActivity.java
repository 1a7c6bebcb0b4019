/*
 * Keeps a LifecycleRegistry in step with the activity's own callbacks. Each upward event is sent
 * after super and each downward one before it, so observers hear of a pause before the activity's
 * own pause runs. attach() makes a fresh Binding each time, replacing the old one, and onNewIntent
 * hands intents only to the listeners of the binding current at that moment.
 */
package nfc.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.ArrayList;
import java.util.List;

import r1.n_2;

/**
 * The app's activity, as the Flutter activity is: it owns a lifecycle that its own callbacks move,
 * and hands each new intent to the listeners that plugins added.
 */
public class HostActivity extends Activity implements LifecycleOwner {
    /**
     * createUnsafe leaves out the registry's main-thread checks.
     */
    private final LifecycleRegistry lifecycle = LifecycleRegistry.Companion.createUnsafe(this);
    /** The binding of the plugins attached to this activity; null while none are. */
    private Binding attached;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** What the engine hands a plugin that it attaches to this activity. */
    public n1.c_2 attach() {
        // Replacing the field drops every listener added through an earlier binding.
        attached = new Binding();
        return attached;
    }

    /** The engine detaches its plugins: their new-intent listeners go with their binding. */
    public void detach() {
        attached = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While no binding is attached, a new intent reaches no listener.
        if (attached != null) {
            for (n_2 listener : attached.newIntentListeners) {
                listener.b(intent);
            }
        }
    }

    private class Binding implements n1.c_2 {
        private final List<n_2> newIntentListeners = new ArrayList<>();

        @Override
        public Activity e() {
            return HostActivity.this;
        }

        @Override
        public Object a() {
            // Each call makes a new wrapper, and every wrapper holds the same registry.
            return new HiddenLifecycleReference(lifecycle);
        }

        @Override
        public void g(n_2 listener) {
            newIntentListeners.add(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
