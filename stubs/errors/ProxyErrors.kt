// Stand-in for a web view plugin's error reporting (not shipped with this app): logs a failed
// creation of a Dart proxy instance with its class, instance and error.
package errors

import android.util.Log
import webview.ChannelError

object ProxyErrors {
    @JvmStatic
    fun report(error: ChannelError, className: String, instance: Any?) {
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of $className: $instance. ${error.code}: ${error.message}")
    }

    @JvmStatic
    fun reportChannelError(code: String, message: String, details: String?, className: String, instance: Any?) =
        report(ChannelError(code, message, details), className, instance)
}
