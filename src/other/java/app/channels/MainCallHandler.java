/*
 * Handles Flutter method calls for MainActivity, with kind choosing the channel. Kind 0 opens the
 * system notification settings. Kind 1 asks the Play Core update service for update info and
 * answers through ActionCallback kind 0. Any other kind runs the activity's billing diagnostics.
 * On every channel a method name that is not recognised is answered with notImplemented.
 */
package app.channels;

import adapters.ListenerAdapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import async.CallbackExecutors;
import async.CompletionSource;
import async.PendingTask;

import collect.EmptyItems;

import com.alsazo.cleartok.MainActivity;

import contexts.ContextModule;

import errors.UpdateException;

import java.util.List;

import methods.CallHandler;
import methods.CallResult;
import methods.IncomingCall;

import play.PlayLogger;

import remote.LazyProvider;
import remote.ServiceLink;

import reply.ResultReply;

import runtime.Checks;

import support.ComponentHolder;
import support.FailureReporter;

import taskutil.TaskFactory;

import update.UpdateManager;
import update.UpdateManagerFactory;
import update.UpdateRequest;
import update.UpdateService;

public final class MainCallHandler implements CallHandler {
    /**
     * Chooses which channel's methods this handler answers: 0 for notification settings, 1 for the
     * update check, anything else for billing.
     */
    public final int kind;
    public final MainActivity activity;

    public MainCallHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(IncomingCall call, CallResult callResult) {
        int i = this.kind;
        MainActivity obj = this.activity;
        switch (i) {
            case 0:
                MainActivity mainActivity = obj;
                int i2 = MainActivity.NONE;
                Checks.checkParameter(call, "call");
                if (Checks.areEqual(call.method, "openNotificationSettings")) {
                    mainActivity.getClass();
                    // From API 26 the app's own notification settings page is opened with the
                    // package extra, and older versions fall back to the app details page through
                    // a package: URI.
                    Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName()) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName()));
                    // NEW_TASK lets the settings screen start outside the activity's task stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent);
                    ((ResultReply) callResult).success(null);
                    return;
                }
                ((ResultReply) callResult).notImplemented();
                return;
            case 1:
                MainActivity updateActivity = obj;
                int i3 = MainActivity.NONE;
                Checks.checkParameter(call, "call");
                if (Checks.areEqual(call.method, "checkForUpdate")) {
                    updateActivity.getClass();
                    ComponentHolder holder;
                    // The update manager is created once and shared.
                    synchronized (UpdateManagerFactory.class) {
                        if (UpdateManagerFactory.instance == null) {
                            Context applicationContext = updateActivity.getApplicationContext();
                            ContextModule module = new ContextModule(applicationContext != null ? applicationContext : updateActivity);
                            UpdateManagerFactory.instance = new ComponentHolder(module);
                        }
                        holder = UpdateManagerFactory.instance;
                    }
                    UpdateManager manager = (UpdateManager) ((LazyProvider) holder.provider).get();
                    UpdateService service = manager.service;
                    String packageName = manager.context.getPackageName();
                    PlayLogger logger = UpdateService.LOGGER;
                    ServiceLink link = service.connection;
                    PendingTask task;
                    // With no service connection the task fails at once with UpdateException(-9).
                    // The error is logged only when the PlayCore tag is loggable at level 6, which
                    // is Log.ERROR.
                    if (link == null) {
                        Object[] args = {-9};
                        if (Log.isLoggable("PlayCore", 6)) {
                            Log.e("PlayCore", PlayLogger.format(logger.tag, "onError(%d)", args));
                        }
                        task = TaskFactory.forError(new UpdateException(-9));
                    } else {
                        logger.info("requestUpdateInfo(%s)", packageName);
                        CompletionSource source = new CompletionSource();
                        UpdateRequest request = new UpdateRequest(service, source, packageName, source);
                        // The request is wrapped and posted to the connection's handler, and the
                        // returned task completes through the shared CompletionSource.
                        UpdateRequest scheduled = new UpdateRequest(link, source, source, request);
                        link.handler().post(scheduled);
                        task = source.task;
                    }
                    ResultReply reply = (ResultReply) callResult;
                    // Success listeners run on the main thread and build the update map through
                    // ActionCallback kind 0, while failures go to FailureReporter with the same
                    // reply.
                    ActionCallback actionCallback = new ActionCallback(0, reply);
                    ListenerAdapter adapter = new ListenerAdapter(23, actionCallback);
                    task.addSuccessListener(CallbackExecutors.MAIN_THREAD, adapter);
                    task.addFailureListener(new FailureReporter(reply, 1));
                    return;
                }
                ((ResultReply) callResult).notImplemented();
                return;
            default:
                MainActivity billingActivity = obj;
                int i4 = MainActivity.NONE;
                Checks.checkParameter(call, "call");
                String str = call.method;
                if (Checks.areEqual(str, "queryUnfetchedProducts")) {
                    // queryUnfetchedProducts passes the caller's products list with the flag
                    // false, and checkBillingAvailability passes an empty list with the flag true.
                    billingActivity.runBillingDiagnostic((List) call.argument("products"), (ResultReply) callResult, false);
                    return;
                } else if (Checks.areEqual(str, "checkBillingAvailability")) {
                    billingActivity.runBillingDiagnostic(EmptyItems.INSTANCE, (ResultReply) callResult, true);
                    return;
                } else {
                    ((ResultReply) callResult).notImplemented();
                    return;
                }
        }
    }
}
