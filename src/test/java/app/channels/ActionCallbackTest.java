/*
 * Checks the work each ActionCallback kind does when it is invoked. Kind 0 turns AppUpdateInfo
 * into an update map on a MethodChannel.Result. Kind 1 prunes usage preferences through a
 * UsageTracker. Kind 2 names the collection it was built with. Kinds 3 and 4 hand event delivery
 * to an executor. The Completer and Signal form swallows the exception it is given. Each section
 * builds its own callback and checks only what that kind changed.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import events.Event;
import flow.Completer;
import flow.Signal;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import org.junit.Test;
import prefs.PrefKey;
import prefs.PrefsEditor;
import relay.RelaySink;
import sinks.ExecutorSink;
import usage.UsageTracker;

public class ActionCallbackTest {
    @Test
    public void eachKindDoesItsWork() {
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void error(String code, String message, Object details) { replies.add(code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
        // With 2 as the first argument, the reply reports an update at version 13. With 1, it
        // reports no update and a null version code.
        new ActionCallback(0, reply).invoke(new AppUpdateInfo(2, 13));
        new ActionCallback(0, reply).invoke(new AppUpdateInfo(1, 13));
        // This is a HashMap because Map.of rejects the null value that the no-update reply
        // carries.
        Map<String, Object> noUpdate = new HashMap<>();
        noUpdate.put("updateAvailable", false);
        noUpdate.put("availableVersionCode", null);
        assertEquals(List.of(Map.of("updateAvailable", true, "availableVersionCode", 13), noUpdate), replies);

        UsageTracker tracker = new UsageTracker();
        String today = tracker.dateKey(System.currentTimeMillis());
        PrefsEditor prefs = new PrefsEditor();
        PrefKey opened = new PrefKey("opened");
        PrefKey stale = new PrefKey("stale");
        PrefKey name = new PrefKey("name");
        // opened holds today plus an old date, stale holds only an old date, and name is not a
        // set. Kind 1 returns null and keeps only today's entry in opened. It removes stale,
        // leaves name alone and writes TOTAL_KEY as 1L.
        prefs.set(opened, Set.of(today, "2020-01-01"));
        prefs.set(stale, Set.of("2020-01-01"));
        prefs.set(name, "kept");
        assertNull(new ActionCallback(1, tracker).invoke(prefs));
        assertEquals(Map.of(opened, Set.of(today), name, "kept", UsageTracker.TOTAL_KEY, 1L), prefs.asMap());
        // Once opened holds only an old date, the second pass removes it, and TOTAL_KEY is gone
        // from the map as well, leaving only name.
        prefs.set(opened, Set.of("2020-01-02"));
        new ActionCallback(1, tracker).invoke(prefs);
        assertEquals(Map.of(name, "kept"), prefs.asMap());

        AbstractCollection<Object> collection = new AbstractCollection<Object>() {
            @Override public int getSize() { return 0; }
            @Override public Iterator<Object> iterator() { return Collections.emptyIterator(); }
        };
        // Kind 2 gives "(this Collection)" when it is handed its own collection, while the string
        // "other" comes back as itself.
        assertEquals("(this Collection)", new ActionCallback(2, collection).invoke(collection));
        assertEquals("other", new ActionCallback(2, collection).invoke("other"));

        List<Runnable> queued = new ArrayList<>();
        List<Event> delivered = new ArrayList<>();
        Event event = new Event();
        // Kinds 3 and 4 only queue a Runnable, so nothing is delivered until the queued tasks run.
        // After that, the event arrives once per kind, in the order queued.
        new ActionCallback(3, new ExecutorSink(queued::add, e -> {
            delivered.add(e);
            return Unit.INSTANCE;
        })).invoke(event);
        new ActionCallback(4, new RelaySink(queued::add, e -> {
            delivered.add(e);
            return Unit.INSTANCE;
        })).invoke(event);
        assertEquals(List.of(), delivered);
        queued.forEach(Runnable::run);
        assertEquals(List.of(event, event), delivered);

        Completer completer = new Completer();
        // Invoking with an exception completes the Completer with a null value, and the exception
        // is not rethrown.
        new ActionCallback(completer, new Signal()).invoke(new IllegalStateException("ignored"));
        assertTrue(completer.isCompleted());
        assertNull(completer.getValue());
    }
}
