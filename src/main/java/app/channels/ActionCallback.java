/*
 * Acts as a single Kotlin Function1 whose behaviour is picked by the integer kind, with target
 * holding the object that kind acts on. Kind 0 turns a Play Core AppUpdateInfo into a reply map on
 * a Flutter method channel result. Kind 1 prunes the usage date sets in a preferences editor and
 * stores how many remain. Kind 2 formats one element for a collection's string form. Kinds 3 and 4
 * schedule an event on the sink's executor, and any other kind completes a Completer with null.
 */
package app.channels;

import io.flutter.plugin.common.MethodChannel;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.UpdateAvailability;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import events.Event;

import flow.Completer;
import flow.Signal;

import java.util.Map;
import java.util.Set;

import prefs.PrefKey;
import prefs.PrefsEditor;

import relay.RelaySink;
import relay.RelayTask;

import sinks.DeliverTask;
import sinks.ExecutorSink;

import usage.UsageTracker;

public final class ActionCallback implements Function1 {
    /**
     * Selects the branch in invoke: 0 through 4 have their own cases, and every other value falls
     * to the default branch, which casts target to Completer.
     */
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 0:
                MethodChannel.Result reply = (MethodChannel.Result) this.target;
                AppUpdateInfo updateInfo = (AppUpdateInfo) input;
                // Only UPDATE_AVAILABLE counts as an available update.
                boolean updateAvailable = updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
                Pair availablePair = new Pair("updateAvailable", updateAvailable);
                // For example, UPDATE_AVAILABLE with version code 42 replies {updateAvailable:
                // true, availableVersionCode: 42}; any other availability replies
                // {updateAvailable: false, availableVersionCode: null}.
                reply.success(MapsKt.mapOf(availablePair, new Pair("availableVersionCode", updateAvailable ? Integer.valueOf(updateInfo.availableVersionCode()) : null)));
                return Unit.INSTANCE;
            case 1:
                UsageTracker tracker = (UsageTracker) this.target;
                PrefsEditor edit = (PrefsEditor) input;
                Set<Map.Entry> entrySet = edit.asMap().entrySet();
                long count = 0;
                // Keep only today's entry in each date set and count the sets that still have one.
                for (Map.Entry entry : entrySet) {
                    if (entry.getValue() instanceof Set) {
                        PrefKey key = (PrefKey) entry.getKey();
                        Set currentDates = (Set) entry.getValue();
                        // The date key is recomputed from the clock for each entry, so every set
                        // in one pass is compared against the current day's key.
                        String currentDate = tracker.dateKey(System.currentTimeMillis());
                        if (currentDates.contains(currentDate)) {
                            edit.set(key, Set.of(currentDate));
                            count++;
                        } else {
                            edit.remove(key);
                        }
                    }
                }
                // With three sets still holding today's key, TOTAL_KEY becomes 3; with none, the
                // key is removed instead of being stored as zero.
                if (count == 0) {
                    edit.remove(UsageTracker.TOTAL_KEY);
                } else {
                    edit.set(UsageTracker.TOTAL_KEY, count);
                }
                // This kind returns null, unlike the others, which return Unit.
                return null;
            case 2:
                // An identity check stops a collection that contains itself from recursing while
                // it is being printed.
                return input == this.target ? "(this Collection)" : String.valueOf(input);
            case 3:
                ExecutorSink sink = (ExecutorSink) this.target;
                Event event = (Event) input;
                // A null event fails here, before anything is scheduled.
                Intrinsics.checkNotNullParameter(event, "e");
                // Delivery runs on the sink's own executor, not on the caller's thread.
                sink.executor().execute(new DeliverTask(sink, event, 1));
                return Unit.INSTANCE;
            case 4:
                RelaySink relaySink = (RelaySink) this.target;
                Event relayEvent = (Event) input;
                Intrinsics.checkNotNullParameter(relayEvent, "e");
                relaySink.executor().execute(new RelayTask(relaySink, relayEvent, 0));
                return Unit.INSTANCE;
            default:
                ((Completer) this.target).complete(null);
                return Unit.INSTANCE;
        }
    }

    /**
     * Only the completer is kept, and kind 5 sends invoke to the default branch.
     */
    public ActionCallback(Completer completer, Signal signal) {
        this.kind = 5;
        this.target = completer;
    }
}
