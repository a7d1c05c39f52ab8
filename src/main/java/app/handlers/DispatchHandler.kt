/*
 * Routes many unrelated callbacks through one adapter: the integer kind picks the branch, and
 * target supplies the object that each branch casts and acts on. Playback and metrics events go
 * through accept, caption payloads through forwardEvent, pigeon channel replies through
 * handleMessage, billing results through the completion methods, and Flutter method calls through
 * onMethodCall. The method-call path manages one background job: begin records the run in
 * BackgroundRunRegistry and starts BackgroundExecutionService, update refreshes the job's progress
 * notification, and finish stops it. Each branch requires target, and value where used, to be of
 * the type it casts to.
 */
package app.handlers

import analytics.EventTimeInfo
import analytics.MetricsCollector
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import app.channels.ActionCallback
import app.channels.BackgroundRunRegistry
import billingmessages.CallbackApi
import billingmessages.Callbacks
import billingmessages.ChannelReplyHandler
import billingmessages.ConfigResponse
import billingmessages.NoOpAction
import billingmessages.ProductTypeMessage
import billingmessages.PurchasesResponse
import billingmessages.ReplyCallback
import billingmessages.ReportingDetailsResponse
import billingmessages.UserChoiceDetailsMessage
import billingmessages.UserChoiceProductMessage
import captions.CaptionGroup
import com.alsazo.cleartok.BackgroundExecutionService
import com.android.billingclient.api.BillingResult
import com.google.android.gms.internal.ads.le
import completion.CompleterForwarder
import conversions.Conversions
import errors.ProxyErrors
import events.ListenerEvent
import extractor.SeiHandler
import failures.FailureResults
import futures.FutureCompleter
import futures.FutureResolver
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import jobs.CompletionHandler
import jobs.DeferredHandle
import loading.LoadInfo
import mediasource.LoadData
import messaging.ChannelCodec
import messaging.ReplyHandler
import org.json.JSONObject
import outcome.CallbackError
import outcome.ErrorCode
import outcome.ResultCallback
import parsing.ByteReader
import parsing.TimedPayloadConsumer
import pigeon.BasicChannel
import platform.ChoiceProduct
import platform.ServiceStarter
import playback.AudioSettings
import playback.MediaDetails
import playback.PlaybackError
import playback.PlaybackListener
import playback.TimedMetadata
import runnables.DeferredTask
import subtitles.CaptionDataReader
import tasks.FailureCallback
import tasks.SuccessCallback
import webview.ChannelError
import webview.IdentifierHolder
import webview.InstanceHolder

/**
 * Shared callback adapter: [kind] selects which of the wrapped operations runs on [target].
 */
class DispatchHandler(val kind: Int, val target: Any?) :
    TimedPayloadConsumer,
    SuccessCallback,
    ListenerEvent,
    MethodChannel.MethodCallHandler,
    FailureCallback,
    FutureResolver,
    ReplyHandler {

    /**
     * The five-argument form keeps only loadData and fixes kind at 9. accept then takes its else
     * branch and copies the load's dataType into the collector's lastDataType. eventTime,
     * loadInfo, error and wasCanceled are dropped.
     */
    constructor(
        eventTime: EventTimeInfo?,
        loadInfo: LoadInfo?,
        loadData: LoadData?,
        error: IOException?,
        wasCanceled: Boolean
    ) : this(9, loadData)

    /**
     * eventTime is dropped; only kind and target are stored, reordered into the primary
     * constructor.
     */
    constructor(eventTime: EventTimeInfo?, target: Any?, kind: Int) : this(kind, target)

    /**
     * Kinds 0 to 5 expect value to be a PlaybackListener, while 7, 8 and every other kind expect a
     * MetricsCollector. Kind 6 has no branch of its own, so it falls into else like kind 9.
     */
    override fun accept(value: Any?) {
        when (kind) {
            0 -> (value as PlaybackListener).onMediaDetailsChanged(target as MediaDetails)
            1 -> (value as PlaybackListener).onAudioSettingsChanged(target as AudioSettings)
            2 -> (value as PlaybackListener).onCaptionGroup(target as CaptionGroup)
            // Kind 3 carries no details itself; it reads the current mediaDetails from the player
            // held by target at the moment of dispatch.
            3 -> (value as PlaybackListener).onMediaDetailsChanged((target as PlayerComponent).player.mediaDetails)
            4 -> (value as PlaybackListener).onTimedMetadata(target as TimedMetadata)
            5 -> (value as PlaybackListener).onCaptions(target as List<*>)
            7 -> (value as MetricsCollector).pendingError = target as PlaybackError
            8 -> {
                val collector = value as MetricsCollector
                val counters = target as FrameCounters
                // The counts are added, not assigned, so repeated kind 8 events accumulate; for
                // example, droppedFrames 4 plus a droppedCount of 2 gives 6.
                collector.droppedFrames += counters.droppedCount
                collector.renderedFrames += counters.renderedCount
            }
            else -> (value as MetricsCollector).lastDataType = (target as LoadData).dataType
        }
    }

    /**
     * Kind 20 treats the payload as user data and every other kind reads it as caption data; both
     * write at timeUs to the outputs of the SeiHandler in target.
     */
    override fun forwardEvent(timeUs: Long, output: ByteReader) {
        when (kind) {
            20 -> CaptionDataReader.consumeUserData(timeUs, output, (target as SeiHandler).outputs)
            else -> CaptionDataReader.consumeCaptionData(timeUs, output, (target as SeiHandler).outputs)
        }
    }

    /**
     * target must be an ActionCallback, and the result is passed on unchanged.
     */
    override fun deliver(result: Any?) {
        (target as ActionCallback).invoke(result)
    }

    /**
     * target must be a DeferredHandle; the forwarder links the given completer to that deferred.
     */
    override fun asFuture(completer: FutureCompleter): Any {
        val deferred = target as DeferredHandle
        val forwarder = CompleterForwarder(completer, 0, deferred)
        deferred.onCompletion(true, CompletionHandler(1, forwarder))
        // The returned string only labels the result. Completion reaches the completer through the
        // forwarder registered on the deferred above.
        return "Deferred.asListenableFuture"
    }

    /**
     * The billing result may be null; it is converted to a message that completes the
     * ResultCallback in target.
     */
    fun completeWith(result: BillingResult?) {
        val callback = target as ResultCallback
        Callbacks.complete(Conversions.toBillingResultMessage(result), callback)
    }

    /**
     * Follows the same path as completeWith, but wraps the converted result in a
     * ReportingDetailsResponse with an empty string as its second argument.
     */
    fun success(result: BillingResult) {
        val callback = target as ResultCallback
        Callbacks.complete(
            ReportingDetailsResponse(
                Conversions.toBillingResultMessage(result),
                ""
            ), callback
        )
    }

    /**
     * Follows the same pattern as success, but uses a ConfigResponse.
     */
    fun respondWithValue(value: BillingResult) {
        val callback = target as ResultCallback
        Callbacks.complete(
            ConfigResponse(
                Conversions.toBillingResultMessage(value),
                ""
            ), callback
        )
    }

    /**
     * A failure becomes an AUTHORIZE_FAILURE CallbackError that carries the exception message,
     * which may be null, and no details. It goes through Conversions.failWith rather than
     * Callbacks.complete.
     */
    override fun onError(e: Exception) {
        Conversions.failWith(
            target as ResultCallback,
            CallbackError(
                ErrorCode.AUTHORIZE_FAILURE,
                e.message,
                null
            )
        )
    }

    /**
     * Both arguments may be null and are passed straight to the converters; the resulting
     * PurchasesResponse completes the callback in target.
     */
    fun respondWithList(result: BillingResult?, purchases: List<*>?) {
        val callback = target as ResultCallback
        Callbacks.complete(
            PurchasesResponse(
                Conversions.toBillingResultMessage(result),
                Conversions.toPurchaseMessages(purchases)
            ), callback
        )
    }

    /**
     * In every kind, a List reply with more than one element is read as error code, message and
     * details. Any non-list reply, null included, is treated as an unreachable channel, and a
     * channel-error naming that channel is built. A list with one element or none causes no
     * action.
     */
    override fun handleMessage(message: Any?) {
        when (kind) {
            27 -> {
                // Only the identifier is kept, and it is used for the log line in both failure
                // paths.
                val id = (target as IdentifierHolder).identifier
                when (message) {
                    is List<*> -> if (message.size > 1) {
                        FailureResults.wrap(ChannelError(message[0] as String, message[1] as String, message[2] as String?))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $id")
                    }
                    else -> {
                        FailureResults.wrap(
                            ChannelError(
                                "channel-error",
                                "Unable to establish connection on channel: '" +
                                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference" +
                                    "'.",
                                ""
                            )
                        )
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $id")
                    }
                }
            }
            28 -> {
                // The branch reports through ProxyErrors under the AndroidMessage type name,
                // together with the instance from target.
                val id = (target as InstanceHolder).instance
                if (message is List<*>) {
                    if (message.size > 1) ProxyErrors.report(
                        ChannelError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?
                        ), "AndroidMessage", id
                    )
                } else ProxyErrors.reportChannelError(
                    "channel-error",
                    "Unable to establish connection on channel: '" +
                        "dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance" +
                        "'.",
                    "",
                    "AndroidMessage", id
                )
            }
            else -> {
                // The else branch mirrors kind 28, using the Certificate type name and channel.
                val id = (target as InstanceHolder).instance
                if (message is List<*>) {
                    if (message.size > 1) ProxyErrors.report(
                        ChannelError(
                            message[0] as String,
                            message[1] as String,
                            message[2] as String?
                        ), "Certificate", id
                    )
                } else ProxyErrors.reportChannelError(
                    "channel-error",
                    "Unable to establish connection on channel: '" +
                        "dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance" +
                        "'.",
                    "",
                    "Certificate", id
                )
            }
        }
    }

    /**
     * Builds a UserChoiceDetailsMessage and sends it to Dart on the userSelectedalternativeBilling
     * channel, using the messenger of the CallbackApi in target.
     */
    fun onAlternativeBillingSelected(value: le) {
        val api = target as CallbackApi
        val jsonObject = value.u as JSONObject
        // optString returns an empty string for a missing key, so an absent or empty
        // originalExternalTransactionId is sent as null.
        val originalExternalTransactionId = jsonObject.optString("originalExternalTransactionId").ifEmpty {
            null
        }
        // The token keeps optString's result as it is, so a missing token is sent as an empty
        // string rather than null.
        val externalTransactionToken = jsonObject.optString("externalTransactionToken")
        // Each element must be a ChoiceProduct. Type "subs" maps to SUBS, and any other string,
        // "inapp" included, maps to INAPP.
        val products = (value.v as ArrayList<*>).map { product ->
            product as ChoiceProduct
            UserChoiceProductMessage(
                id = product.id,
                offerToken = product.offerToken,
                type = when (product.type) {
                    "subs" -> ProductTypeMessage.SUBS
                    "inapp" -> ProductTypeMessage.INAPP
                    else -> ProductTypeMessage.INAPP
                }
            )
        }
        val details = UserChoiceDetailsMessage(
            originalExternalTransactionId,
            externalTransactionToken,
            products
        )
        val callback = ReplyCallback(NoOpAction(0), 0)
        val channelName =
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        val messenger = api.messenger
        val codec = CallbackApi.codecProvider.get() as ChannelCodec
        // A new BasicChannel is created on every call, using the codec from
        // CallbackApi.codecProvider; the payload is a one-element list holding details.
        BasicChannel(messenger, channelName, codec, null).send(
            Conversions.singletonListOf(details),
            ChannelReplyHandler(callback, channelName, 2)
        )
    }

    /**
     * target must be the FlutterEngine. Every path answers result immediately, except begin's
     * success path, which leaves the reply pending in BackgroundRunRegistry.pendingResult.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val engine = target as FlutterEngine
        val jobRunId = call.argument("runId") as String?
        when (call.method) {
            "begin" -> {
                // A missing total becomes 0, so it is rejected as invalid_job, the same as a null
                // or empty runId.
                val total = call.argument("total") as Int? ?: 0
                val activity = BackgroundRunRegistry.activityRef.get()
                // The checks run in this order. An invalid request therefore reports invalid_job
                // even when the app is in the background, and the foreground check comes before
                // the already-running check.
                if (jobRunId.isNullOrEmpty() || total <= 0) {
                    result.error("invalid_job", "Invalid background job", null)
                } else if (activity == null ||
                    !activity.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.RESUMED
                    )
                ) {
                    result.error("foreground_required", "Open the app to start", null)
                } else if (BackgroundRunRegistry.runId != null || BackgroundExecutionService.instance != null) {
                    result.error("already_running", "A background job is already running", null)
                } else {
                    // Record the run before starting the service.
                    BackgroundRunRegistry.runId = jobRunId
                    BackgroundRunRegistry.flutterEngine = engine
                    BackgroundRunRegistry.pendingResult = result
                    try {
                        val intent = Intent(
                            activity,
                            BackgroundExecutionService::class.java
                        ).putExtra("runId", jobRunId)
                            .putExtra("total", total)
                            .putExtra("title", call.argument("title") as String?)
                            .putExtra("cancelLabel", call.argument("cancelLabel") as String?)
                        // On Android 8.0 (API 26) and later, the service is started as a
                        // foreground service through ServiceStarter; older versions use
                        // startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ServiceStarter.startForegroundService(activity, intent)
                        } else {
                            activity.startService(intent)
                        }
                        // A DeferredTask of kind 9 for this run is posted on the main handler to
                        // run 10,000 ms later, and it is stored in the registry as
                        // timeoutRunnable.
                        val timeout = DeferredTask(9, jobRunId)
                        BackgroundRunRegistry.mainHandler.postDelayed(timeout, 10_000L)
                        BackgroundRunRegistry.timeoutRunnable = timeout
                    } catch (e: Exception) {
                        // The stored result is detached first, because this branch answers it with
                        // start_failed. A running service is then stopped; if there is none, the
                        // run is cleared in the registry directly.
                        BackgroundRunRegistry.pendingResult = null
                        BackgroundExecutionService.instance?.stop()
                            ?: BackgroundRunRegistry.clearRun(jobRunId)
                        result.error("start_failed", e.message, null)
                    }
                }
            }

            "update" -> {
                val service = BackgroundExecutionService.instance
                // An update for a different run id, or one that arrives when no service instance
                // exists, is answered with host_stopped.
                if (jobRunId != BackgroundRunRegistry.runId || service == null) {
                    result.error("host_stopped", "Background service is no longer running", null)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val arguments = call.arguments as Map<String, Any?>
                    // extras receives a copy of every argument, runId included. progress takes
                    // completed as an Int when it is any Number, so 3.7 gives 3; otherwise
                    // progress keeps its previous value.
                    service.extras = arguments.toMap()
                    service.progress = (arguments["completed"] as? Number)?.toInt()
                        ?: service.progress
                    // The notification is posted again under the same notificationId, so it
                    // replaces the current one rather than adding another.
                    service.getSystemService(NotificationManager::class.java)
                        .notify(BackgroundExecutionService.notificationId, service.buildNotification())
                    result.success(null)
                }
            }

            "finish" -> {
                // A null runId, or one belonging to another run, stops nothing, yet success is
                // still returned. finish can therefore be called repeatedly without an error.
                if (jobRunId != null && jobRunId == BackgroundRunRegistry.runId) {
                    BackgroundExecutionService.instance?.stop()
                        ?: BackgroundRunRegistry.clearRun(jobRunId)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
