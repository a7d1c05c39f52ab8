// Stand-in for Flutter's DartExecutor (Flutter is not served here): runs no Dart code, only
// gives the engine's messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger;

    public DartExecutor(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
