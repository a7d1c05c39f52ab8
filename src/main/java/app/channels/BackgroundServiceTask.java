/*
 * Stops a BackgroundExecutionService on run. Kind 0 stops it only if it has not already stopped,
 * and any other kind stops it with the reason runtime_limit.
 */
package app.channels;

import com.alsazo.cleartok.BackgroundExecutionService;

public final class BackgroundServiceTask implements Runnable {
    public final int kind;
    public final BackgroundExecutionService service;

    public BackgroundServiceTask(BackgroundExecutionService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Checking the flag keeps a repeated run from stopping an already stopped service
                // a second time.
                if (!this.service.stopped) {
                    this.service.stop();
                }
                return;
            default:
                this.service.stopWithReason("runtime_limit");
                return;
        }
    }
}
