package io.toro.fluxengine;

import com.google.common.annotations.VisibleForTesting;

import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ScheduledExecutorFluxScheduler extends AbstractFluxScheduler {

    private final ScheduledExecutorService scheduledExecutor;
    /**
     * Pending tasks keyed by context id, used by cancel.
     */
    private final Map<Long, ScheduledFuture> scheduledTasks;

    /**
     * Initialize an instance of this scheduler
     *
     * @param scheduledExecutor  Recommended to use multiple threads for the
     *                           Scheduled executor service.
     *                           Scheduled flux will be run in different threads.
     * @param processor          processor used to run the scheduled flux
     */
    public ScheduledExecutorFluxScheduler(ScheduledExecutorService scheduledExecutor, FluxProcessor processor) {
        super(processor);
        this.scheduledExecutor = scheduledExecutor;
        this.scheduledTasks = new ConcurrentHashMap<>();
    }

    @VisibleForTesting
    Map<Long, ScheduledFuture> getScheduledTasks() {
        return scheduledTasks;
    }

    @Override
    public void schedule(Flux flux, FluxContext context) {
        // A nextRun already in the past gives a negative delay, which the executor treats as run
        // at once, e.g. nextRun 1000 ms ago gives -1000.
        long delay = context.getNextRun() - System.currentTimeMillis();
        ScheduledFuture<?> task = scheduledExecutor.schedule(() -> {
            try {
                execute(flux, context);
            } finally {
                scheduledTasks.remove(context.getId());
            }
        }, delay, TimeUnit.MILLISECONDS);
        // A task that has already finished has removed itself, so it is taken out again.
        scheduledTasks.put(context.getId(), task);
        if (task.isDone()) {
            scheduledTasks.remove(context.getId(), task);
        }
    }

    @Override
    void cancel(long id) {
        ScheduledFuture scheduledFuture = scheduledTasks.get(id);
        if (scheduledFuture != null) {
            // Passing true interrupts the task if it is already running.
            scheduledFuture.cancel(true);
            scheduledTasks.remove(id);
        }
    }
}
