// Stand-ins for a web view plugin's types (not shipped with this app): the holders of a Dart
// instance's identifier, and the error that a channel reply carries.
package webview

class IdentifierHolder(val identifier: Long)

class InstanceHolder(val instance: Any?)

class ChannelError(val code: String, override val message: String?, val details: String?) : Exception(message)
