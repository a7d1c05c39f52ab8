/*
 * Connects the Flutter side to Android through method channels for background execution,
 * notification settings, a Play in-app update check and Play Billing diagnostics.
 * configureFlutterEngine registers all of them and stores the activity and background channel in
 * BackgroundRunRegistry, which shouldDestroyEngineWithHost later reads. The billing diagnostic
 * checks the requested products, connects a BillingClient, queries product details one product
 * type at a time and replies once with the unfetched products or an error. An atomic flag shared
 * by a ten-second timeout and every billing callback ensures that single reply.
 */
package com.alsazo.cleartok

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.channels.BackgroundRunRegistry
import app.handlers.DispatchHandler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    val backgroundChannel =
      MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        "cleartok/background_execution",
      )
    backgroundChannel.setMethodCallHandler(DispatchHandler(0, flutterEngine))
    // The activity is held weakly, so the registry does not keep it alive after Android destroys
    // it.
    BackgroundRunRegistry.activityRef = WeakReference(this)
    BackgroundRunRegistry.methodChannel = backgroundChannel

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "cleartok/settings",
    ).setMethodCallHandler { call, result ->
      if (call.method == "openNotificationSettings") {
        // The reply is null as soon as the settings screen is launched; it says nothing about what
        // the user changes there.
        openNotificationSettings()
        result.success(null)
      } else {
        result.notImplemented()
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "cleartok/app_update",
    ).setMethodCallHandler { call, result ->
      if (call.method == "checkForUpdate") {
        checkForUpdate(result)
      } else {
        result.notImplemented()
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "cleartok/play_billing_diagnostics",
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "queryUnfetchedProducts" -> {
          // A missing "products" argument becomes an empty list, which the validation in
          // runPlayBillingDiagnostics then rejects as INVALID_PLAY_PRODUCTS.
          val products =
            (call.argument<List<Map<String, Any?>>>("products")
                ?: emptyList())
          runPlayBillingDiagnostics(products, result)
        }
        "checkBillingAvailability" ->
          runPlayBillingDiagnostics(emptyList(), result, setupOnly = true)
        else -> result.notImplemented()
      }
    }
  }

  // An engine held by a background run is never destroyed with the activity.
  override fun shouldDestroyEngineWithHost(): Boolean =
    BackgroundRunRegistry.flutterEngine == null && super.shouldDestroyEngineWithHost()

  fun openNotificationSettings() {
    // From API 26 the app's own notification page can be opened directly; older versions fall back
    // to the general app details screen for this package.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
      Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$packageName"),
      )
    }
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  fun checkForUpdate(result: MethodChannel.Result) {
    val manager = AppUpdateManagerFactory.create(this)
    // availableVersionCode is sent only when an update is available; for every other availability
    // state Dart receives null.
    val onInfo: (AppUpdateInfo) -> Unit = { info ->
      val updateAvailable =
        info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
      result.success(
        mapOf(
          "updateAvailable" to updateAvailable,
          "availableVersionCode" to if (updateAvailable) info.availableVersionCode() else null,
        ),
      )
    }
    // Exactly one of the two listeners answers the result; a failure without a message gets the
    // fixed fallback text.
    manager.appUpdateInfo.addOnSuccessListener(onInfo).addOnFailureListener { error ->
      result.error(
        "PLAY_UPDATE_CHECK_FAILED",
        error.message ?: "Unable to check Google Play update availability",
        null,
      )
    }
  }

  fun runPlayBillingDiagnostics(
    requestedProducts: List<Map<String, Any?>>,
    result: MethodChannel.Result,
    setupOnly: Boolean = false,
  ) {
    // Accepts 1 to 80 letters, digits, underscores, dots or hyphens, so "pro.monthly" passes and
    // "pro monthly" fails on the space.
    val productIdPattern = Regex("[A-Za-z0-9_.-]{1,80}")
    // Duplicates are dropped before the size check, so 25 entries naming only 3 distinct ids count
    // as 3.
    val products = requestedProducts.distinctBy { it["productId"] as String? }
    if (!setupOnly) {
      // Validation is skipped in setupOnly mode, which sends no products; otherwise 1 to 20
      // distinct products are required.
      if (products.isEmpty() || products.size > 20) {
        result.error(
          "INVALID_PLAY_PRODUCTS",
          "Invalid Play Billing diagnostic products",
          null,
        )
        return
      }
      // One bad entry rejects the whole request: each id must be non-null and match the pattern,
      // and each type must be exactly "subs" or "inapp".
      val productsAreValid =
        products.all { product ->
          val productId = product["productId"] as String?
          val productType = product["productType"] as String?
          productId != null &&
            productId.matches(productIdPattern) &&
            (productType == "subs" || productType == "inapp")
        }
      if (!productsAreValid) {
        result.error(
          "INVALID_PLAY_PRODUCTS",
          "Invalid Play Billing diagnostic products",
          null,
        )
        return
      }
    }

    // The timeout and every reply run on the main looper, whatever thread the billing callbacks
    // arrive on.
    val handler = Handler(Looper.getMainLooper())
    // Shared by the timeout, disconnect, setup and query callbacks; the first one to set it
    // decides the reply.
    val finished = AtomicBoolean(false)
    // Purchase updates are ignored, because the client is used only to connect and query product
    // details.
    val billingClient =
      BillingClient.newBuilder(applicationContext)
        .setListener { _, _ -> }
        .enablePendingPurchases(
          PendingPurchasesParams
            .newBuilder()
            .enableOneTimeProducts()
            .build(),
        )
        .build()
    // lateinit lets finish refer to the timeout before it is assigned; the assignment happens
    // before anything can call finish.
    lateinit var timeout: Runnable

    // Reports the outcome only once, on the main thread, and releases the billing connection.
    fun finish(
        responseCode: Int? = null,
        unfetchedProducts: List<Any> = emptyList(),
        errorCode: String? = null,
        errorMessage: String = "Play Billing diagnostic query failed",
        debugMessage: String = "",
    ) {
      // Later callers, such as a timeout firing after a successful query, return here so the
      // result is never answered twice.
      if (!finished.compareAndSet(false, true)) {
        return
      }
      handler.post {
        handler.removeCallbacks(timeout)
        billingClient.endConnection()
        // An error code overrides every other argument, and error replies carry no details.
        if (errorCode != null) {
          result.error(errorCode, errorMessage, null)
        } else {
          result.success(
            mapOf(
              "queryResponseCode" to responseCode,
              "debugMessage" to debugMessage,
              "unfetchedProducts" to unfetchedProducts,
            ),
          )
        }
      }
    }

    timeout =
      Runnable {
        finish(errorCode = "PLAY_DIAGNOSTIC_TIMEOUT")
      }
    // If no callback finishes within 10 seconds, Dart receives PLAY_DIAGNOSTIC_TIMEOUT with the
    // default message.
    handler.postDelayed(timeout, 10_000)

    try {
      billingClient.startConnection(
        object : BillingClientStateListener {
          override fun onBillingServiceDisconnected() {
            // A disconnect before the reply ends the diagnostic as an error; after the reply the
            // flag makes it a no-op.
            finish(errorCode = "PLAY_DIAGNOSTIC_DISCONNECTED")
          }

          override fun onBillingSetupFinished(billingResult: BillingResult) {
            // A setup that finishes after the timeout has already replied is ignored.
            if (finished.get()) {
              return
            }
            if (setupOnly) {
              // The raw setup code is sent as a success even when it is not OK, so Dart can
              // inspect it.
              finish(
                responseCode = billingResult.responseCode,
                debugMessage = billingResult.debugMessage,
              )
              return
            }
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
              finish(
                errorCode = "PLAY_DIAGNOSTIC_SETUP_FAILED",
                errorMessage =
                  "Billing setup response code ${billingResult.responseCode}",
              )
              return
            }

            // One details query per product type, run one after another.
            queryProductBatch(
              products
                .groupBy { it.getValue("productType") as String }
                .values
                .toList(),
              Ref.IntRef(),
              mutableListOf(),
              0,
            )
          }

          // Works through the groups by recursion from each query callback, so batches never
          // overlap and collected is only appended in order. For example, [a subs, b inapp, c
          // subs] groups into [[a, c], [b]]: index 0 queries a and c, index 1 queries b, and index
          // 2 equals the size and finishes. The IntRef starts at 0, the value of OK, so the first
          // batch's code is always recorded.
          private fun queryProductBatch(
              groups: List<List<Map<String, Any?>>>,
              responseCode: Ref.IntRef,
              collected: MutableList<Any>,
              index: Int,
          ) {
            if (finished.get()) {
              return
            }
            if (index == groups.size) {
              finish(
                responseCode = responseCode.element,
                unfetchedProducts = collected,
              )
              return
            }
            try {
              val detailsParams =
                groups[index].map { product ->
                  QueryProductDetailsParams.Product
                      .newBuilder()
                      .setProductId(product.getValue("productId") as String)
                      .setProductType(product.getValue("productType") as String)
                      .build()
                }
              val queryParams =
                QueryProductDetailsParams
                  .newBuilder()
                  .setProductList(detailsParams)
                  .build()
              billingClient.queryProductDetailsAsync(queryParams) { queryBillingResult, detailsResult ->
                if (finished.get()) {
                  return@queryProductDetailsAsync
                }
                // Keep the first non-OK response code across batches.
                if (responseCode.element == BillingClient.BillingResponseCode.OK) {
                  // With batch codes OK, then SERVICE_UNAVAILABLE, then OK, the reported code is
                  // SERVICE_UNAVAILABLE.
                  responseCode.element = queryBillingResult.responseCode
                }
                // Only products Play could not fetch are reported, each with its status code;
                // fetched details are discarded.
                val mappedProducts =
                  detailsResult.unfetchedProductList.map { detail ->
                    mapOf(
                      "productId" to detail.productId,
                      "productType" to detail.productType,
                      "statusCode" to detail.statusCode,
                    )
                  }
                collected.addAll(mappedProducts)
                queryProductBatch(
                  groups,
                  responseCode,
                  collected,
                  index + 1,
                )
              }
            } catch (_: RuntimeException) {
              // Covers exceptions thrown while building the parameters or starting a query, which
              // would otherwise leave the result unanswered until the timeout.
              finish(errorCode = "PLAY_DIAGNOSTIC_QUERY_ERROR")
            }
          }
        },
      )
    } catch (_: RuntimeException) {
      // Covers startConnection throwing synchronously, before any listener callback can run.
      finish(errorCode = "PLAY_DIAGNOSTIC_SETUP_ERROR")
    }
  }
}
