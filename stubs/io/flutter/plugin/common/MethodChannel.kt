// Stand-in for Flutter's method channels (part of the Flutter embedding, not served here). The
// messenger routes calls by channel name both ways: the app's handlers receive what a run sends
// as the Dart side, and the app's invokeMethod reaches the Dart handler a run set for that channel.
package io.flutter.plugin.common

class BinaryMessenger {
    private val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setAppHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) appHandlers.remove(channel) else appHandlers[channel] = handler
    }

    /** Sets the Dart side's handler for calls the app makes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** A call from the Dart side to the app's handler on [channel]. */
    fun callApp(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = appHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    fun callDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) result?.notImplemented()
        else handler.onMethodCall(call, result ?: MethodChannel.IgnoredResult)
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    internal object IgnoredResult : Result {
        override fun success(result: Any?) = Unit
        override fun error(code: String, message: String?, details: Any?) = Unit
        override fun notImplemented() = Unit
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setAppHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.callDart(name, MethodCall(method, arguments), callback)
}
