package io.toro.fluxengine;

import com.google.common.annotations.VisibleForTesting;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.service.context.FluxContextService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flux processing service to recover flux from their stored contexts.
 * <p>
 * If a flux was processing, this service will start it up again.
 * If a flux was scheduled, this service will reschedule next execution.
 */

class FluxStartupService implements Runnable {

    /**
     * Failures of single contexts are logged here rather than thrown, so one bad context does not
     * stop recovery of the rest.
     */
    private static final Logger logger = LoggerFactory.getLogger(FluxStartupService.class);

    private final FluxRepository repository;
    private final FluxContextService contextService;
    private final FluxProcessor processor;
    private final FluxScheduler scheduler;


    FluxStartupService(FluxRepository repository,
                       FluxContextService contextService,
                       FluxProcessor processor,
                       FluxScheduler scheduler) {
        this.repository = repository;
        this.contextService = contextService;
        this.processor = processor;
        this.scheduler = scheduler;
    }

    /**
     * Intended to be run in a different thread
     */
    @Override
    public void run() {
        // Only PROCESSING and WAITING_UNTIL contexts are acted on; contexts in any other status
        // are left untouched.
        List<FluxContext> contexts = contextService.getAllFluxContexts();
        for (FluxContext context : contexts) {
            FluxStatus status = context.getStatus();
            if (status == FluxStatus.PROCESSING) {
                execute(context);
            } else if (status == FluxStatus.WAITING_UNTIL) {
                // If no flux is stored under the context's key, the context is not rescheduled.
                getFlux(context).ifPresent(flux -> {
                    scheduler.schedule(flux, context);
                });
            }
        }
    }

    /**
     * Catching Throwable lets the startup loop go on with the next context.
     */
    @VisibleForTesting
    void execute(FluxContext context) {
        try {
            Optional<Flux> flux = getFlux(context);
            // No flux is stored under this context's key, so there is nothing to run.
            if (!flux.isPresent()) {
                // Missing flux definition
                return;

            }
            processor.process(flux.get(), context);
        } catch (Throwable e) {
            logger.warn("Failed to start flux, name=" + context.getFluxName(), e);
        }
    }

    /**
     * Flux are stored per context, e.g. name "usage.timer" and id 42 give key "usage.timer-42".
     */
    private Optional<Flux> getFlux(FluxContext context) {
        return repository.findByName(context.getFluxName() + "-" + context.getId());
    }
}
