package app.channels;

import com.alsazo.cleartok.BackgroundExecutionService;

/**
 * Service action chosen by kind: 0 stops the service, any other value stops it with a
 * runtime-limit reason.
 */
public final class BackgroundServiceTask implements Runnable {
    public final int kind;
    public final BackgroundExecutionService service;

    public BackgroundServiceTask(BackgroundExecutionService backgroundExecutionService, int i) {
        this.kind = i;
        this.service = backgroundExecutionService;
    }

    @Override
    public final void run() {
        int i = this.kind;
        BackgroundExecutionService backgroundExecutionService = this.service;
        switch (i) {
            case 0:
                // Skipping an already stopped service keeps stop from running twice.
                if (!backgroundExecutionService.stopped) {
                    backgroundExecutionService.stop();
                }
                return;
            default:
                // Every kind other than 0 lands here.
                backgroundExecutionService.stopWithReason("runtime_limit");
                return;
        }
    }
}
