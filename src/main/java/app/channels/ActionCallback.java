package app.channels;

import io.flutter.plugin.common.MethodChannel;

import com.alsazo.cleartok.MainActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import events.Event;

import flow.Completer;
import flow.Signal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import prefs.PrefKey;
import prefs.PrefsEditor;

import relay.RelaySink;
import relay.RelayTask;

import sinks.DeliverTask;
import sinks.ExecutorSink;

import update.UpdateInfo;

import usage.UsageTracker;

/**
 * Callback chosen by kind, and target is cast to a different type for each kind. Kinds 0–4 use the
 * int constructor; kind 5 uses the completer constructor.
 */
public final class ActionCallback implements Function1 {
    public final int kind;
    public final Object target;

    public ActionCallback(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object input) {
        int i = this.kind;
        boolean z = true;
        Object obj = Unit.INSTANCE;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                MethodChannel.Result reply = (MethodChannel.Result) obj2;
                UpdateInfo updateInfo = (UpdateInfo) input;
                int i2 = MainActivity.NONE;
                // Only availability 2 counts as an available update.
                if (updateInfo.availability != 2) {
                    z = false;
                }
                Pair availablePair = new Pair("updateAvailable", Boolean.valueOf(z));
                // The version code is sent only when an update is available and is null otherwise.
                reply.success(MapsKt.mapOf(availablePair, new Pair("availableVersionCode", z ? Integer.valueOf(updateInfo.versionCode) : null)));
                return obj;
            case 1:
                UsageTracker tracker = (UsageTracker) obj2;
                PrefsEditor edit = (PrefsEditor) input;
                PrefKey totalKey = UsageTracker.TOTAL_KEY;
                // Only Set-valued entries are touched; other preference values are left as they
                // are.
                Set<Map.Entry> entrySet = edit.asMap().entrySet();
                long count = 0;
                // Keep only today's entry in each date set and count the sets that still have one.
                for (Map.Entry entry : entrySet) {
                    if (entry.getValue() instanceof Set) {
                        PrefKey key = (PrefKey) entry.getKey();
                        Set currentDates = (Set) entry.getValue();
                        String currentDate = tracker.dateKey(System.currentTimeMillis());
                        if (currentDates.contains(currentDate)) {
                            Object[] values = {currentDate};
                            // This builds an unmodifiable one-element set holding just today's
                            // date key.
                            HashSet set = new HashSet(1);
                            for (Object value : values) {
                                Objects.requireNonNull(value);
                                if (!set.add(value)) {
                                    throw new IllegalArgumentException("duplicate element: ".concat(String.valueOf(value)));
                                }
                            }
                            Set unmodifiableSet = Collections.unmodifiableSet(set);
                            edit.set(key, unmodifiableSet);
                            count++;
                        } else {
                            // Sets that lack today's date are removed entirely rather than
                            // emptied.
                            edit.remove(key);
                        }
                    }
                }
                // With no sets left, the total key is removed instead of being stored as 0.
                if (count == 0) {
                    edit.remove(totalKey);
                } else {
                    Long valueOf = Long.valueOf(count);
                    edit.set(totalKey, valueOf);
                }
                // This kind returns null, unlike the others, which return NoResult.
                return null;
            case 2:
                // Printing a collection that contains itself shows a placeholder, which avoids
                // endless recursion.
                return input == (AbstractCollection) obj2 ? "(this Collection)" : String.valueOf(input);
            case 3:
                ExecutorSink sink = (ExecutorSink) obj2;
                Event event = (Event) input;
                Intrinsics.checkNotNullParameter(event, "e");
                // The event is delivered on the sink's executor, not on the caller's thread.
                sink.executor().execute(new DeliverTask(sink, event, 1));
                return obj;
            case 4:
                RelaySink relaySink = (RelaySink) obj2;
                Event relayEvent = (Event) input;
                Intrinsics.checkNotNullParameter(relayEvent, "e");
                relaySink.executor().execute(new RelayTask(relaySink, relayEvent, 0));
                return obj;
            default:
                Completer completer = (Completer) obj2;
                Throwable error = (Throwable) input;
                // The throwable is not inspected; the completer always receives null.
                completer.complete(null);
                return obj;
        }
    }

    /**
     * The signal argument is not kept; only the completer is stored.
     */
    public ActionCallback(Completer completer, Signal signal) {
        this.kind = 5;
        this.target = completer;
    }
}
