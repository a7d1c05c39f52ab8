package runnables;

import app.channels.BackgroundRunRegistry;

import com.alsazo.cleartok.BackgroundExecutionService;

/**
 * Startup timeout of a background run (kind 9): when it fires, the run it names ends the way a
 * failed begin ends it, which answers the waiting begin call with service_stopped.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final String runId;

    public DeferredTask(int kind, String runId) {
        this.kind = kind;
        this.runId = runId;
    }

    @Override
    public final void run() {
        BackgroundExecutionService service = BackgroundExecutionService.instance;
        if (service != null) {
            service.stop();
        } else {
            BackgroundRunRegistry.clearRun(this.runId);
        }
    }
}
