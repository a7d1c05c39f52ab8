// Stand-in for Flutter's BinaryMessenger (Flutter is not served here). With no codecs, it hands
// method calls between the native handler of each channel and the Dart side, which the start
// example and the tests play.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side: receives the calls and messages that the app sends on a channel. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result callback);

        void onMessage(String channel, Object message, BinaryReply callback);
    }

    public interface BinaryReply {
        void reply(Object reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        if (dartSide != null) {
            dartSide.onMethodCall(channel, call, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    /** A message of a basic channel to the Dart side; callback, when given, gets its reply. */
    public void send(String channel, Object message, BinaryReply callback) {
        if (dartSide != null) {
            dartSide.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** A call from the Dart side: reaches the channel's native handler, or is not implemented. */
    public void callNative(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Detaches every native handler, as a destroyed engine delivers nothing more. */
    public void detachAll() {
        handlers.clear();
        dartSide = null;
    }
}
