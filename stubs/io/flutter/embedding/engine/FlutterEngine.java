// Stand-in for Flutter's FlutterEngine (Flutter is not served here): no Dart VM, only the
// messenger that the channels use; destroy() detaches every channel handler.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final DartExecutor dartExecutor = new DartExecutor(messenger);

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        messenger.detachAll();
    }
}
