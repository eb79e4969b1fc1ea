// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.extension.controller;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;

import run.halo.app.extension.Extension;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.extension.controller.Reconciler.Result;

/**
 * Runs one reconciler on its own single worker thread. A name is queued at most once: a new
 * request replaces a queued one only if it is due earlier.
 */
@Slf4j
public class Controller {

    private final Reconciler<Request> reconciler;

    private final Class<? extends Extension> extensionType;

    private final ScheduledExecutorService worker;

    private final Map<String, Queued> queued = new HashMap<>();

    private record Queued(Instant dueAt, ScheduledFuture<?> future) {
    }

    Controller(Reconciler<Request> reconciler, Class<? extends Extension> extensionType) {
        this.reconciler = reconciler;
        this.extensionType = extensionType;
        this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable,
                "reconciler-" + extensionType.getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
    }

    public Class<? extends Extension> getExtensionType() {
        return extensionType;
    }

    public synchronized void enqueue(String name, Duration delay) {
        if (worker.isShutdown()) {
            return;
        }
        var dueAt = Instant.now().plus(delay);
        var existing = queued.get(name);
        if (existing != null) {
            if (!existing.dueAt().isAfter(dueAt)) {
                return;
            }
            existing.future().cancel(false);
        }
        var future = worker.schedule(() -> run(name, dueAt), delay.toMillis(),
            TimeUnit.MILLISECONDS);
        queued.put(name, new Queued(dueAt, future));
    }

    public void dispose() {
        worker.shutdownNow();
    }

    private void run(String name, Instant dueAt) {
        synchronized (this) {
            var existing = queued.get(name);
            if (existing != null && existing.dueAt().equals(dueAt)) {
                queued.remove(name);
            }
        }
        Result result;
        try {
            result = reconciler.reconcile(new Request(name));
        } catch (OptimisticLockingFailureException e) {
            log.debug("Conflict while reconciling {} {}, retrying", extensionType.getSimpleName(),
                name);
            enqueue(name, Duration.ZERO);
            return;
        } catch (RuntimeException e) {
            // Any failure other than a version conflict is only logged, and the name is dropped
            // until something enqueues it again. Halo's own controller queues a failed request
            // again, so in this stub a reconciler that throws is not retried.
            log.error("Failed to reconcile {} {}", extensionType.getSimpleName(), name, e);
            return;
        }
        if (result != null && result.reQueue()) {
            enqueue(name, result.retryAfter() == null ? Duration.ZERO : result.retryAfter());
        }
    }
}
