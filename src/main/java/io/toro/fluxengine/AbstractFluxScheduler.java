/*
 * Base for schedulers that run a flux through a required processor and react to engine events.
 * When an execution ends while its context is waiting until a set time, the flux is scheduled
 * again. A termination request, a pause request or a termination event cancels whatever is
 * scheduled for that context's id.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

import java.util.Objects;

public abstract class AbstractFluxScheduler
        implements FluxScheduler, FluxEngineEventListener {

    private final FluxProcessor processor;

    AbstractFluxScheduler(FluxProcessor processor) {
        // A null processor fails here, at construction, so execute never has to check for it.
        this.processor = Objects.requireNonNull(processor, "null processor");
    }

    protected final void execute(Flux flux, FluxContext context) {
        processor.process(flux, context);
    }

    abstract void cancel(long id);

    @Override
    public void onEvent(FluxEngineEvent event) {
        FluxContext context = event.getContext();
        if (event instanceof FluxEngineEvents.ExecutionEndedEvent && context.getStatus() == FluxStatus.WAITING_UNTIL) {
            schedule(event.getFlux(), context);
        } else if (event instanceof FluxEngineEvents.TerminationRequestedEvent
                || event instanceof FluxEngineEvents.PauseRequestedEvent
                || event instanceof FluxEngineEvents.TerminationEvent) {
            cancel(context.getId());
        }
    }
}
