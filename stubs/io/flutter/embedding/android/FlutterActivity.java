// Stand-in for Flutter's FlutterActivity (Flutter is not served here): an Activity and a
// LifecycleOwner whose state follows onCreate..onDestroy. It creates its FlutterEngine in onCreate,
// hands it to configureFlutterEngine, and destroys it in onDestroy when
// shouldDestroyEngineWithHost() answers true.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;
    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            throw new UnsupportedOperationException("lifecycle observers are not part of this stand-in");
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            throw new UnsupportedOperationException("lifecycle observers are not part of this stand-in");
        }

        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }
    };
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = Lifecycle.State.CREATED;
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        state = Lifecycle.State.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        state = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        state = Lifecycle.State.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        state = Lifecycle.State.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        state = Lifecycle.State.DESTROYED;
        if (shouldDestroyEngineWithHost()) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getCachedEngineId() {
        return getIntent().getStringExtra("cached_engine_id");
    }

    /** Flutter's default: an engine of its own goes unless the intent says false; a cached one stays unless it says true. */
    public boolean shouldDestroyEngineWithHost() {
        if (getCachedEngineId() != null) {
            return getIntent().getBooleanExtra("destroy_engine_with_activity", false);
        }
        return getIntent().getBooleanExtra("destroy_engine_with_activity", true);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
