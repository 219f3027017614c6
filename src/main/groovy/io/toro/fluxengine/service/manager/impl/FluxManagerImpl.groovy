/*
 * Coordinates the flux lifecycle: it validates and registers new flux contexts, routes incoming
 * events to waiting contexts or to fluxes they trigger, terminates contexts, and drives periodic
 * processing. Each entry point hands storage to the context service, in-memory tracking to the
 * loader, and debugging state to the debugger. Whenever work is added, such as a new pending
 * context or waiting states that moved on, the scheduler's behavior is reset so processing
 * resumes. processFluxes stops the scheduler once nothing is ready and nothing runs, or when a
 * JDBC failure occurs.
 */
package io.toro.fluxengine.service.manager.impl

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.debugger.DebugStatus
import io.toro.fluxengine.debugger.FluxDebugContext
import io.toro.fluxengine.debugger.FluxDebugger
import io.toro.fluxengine.event.FluxExecutionEvents
import io.toro.fluxengine.exception.InvalidFluxDefinitionException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxExecutionRequest
import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.FluxEventSummary
import io.toro.fluxengine.model.event.PostEventState
import io.toro.fluxengine.scheduler.SchedulerManager
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.service.manager.FluxManager
import io.toro.fluxengine.service.manager.impl.concurrency.FluxConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.function.FluxContextProcessorFactory
import io.toro.fluxengine.service.manager.impl.function.ProcessWaitingStates
import io.toro.fluxengine.service.manager.impl.function.TriggerFluxServices
import io.toro.fluxengine.util.FluxContextFactory
import io.toro.fluxengine.validator.FluxValidator

import org.hibernate.exception.GenericJDBCException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher

/**
 * Concrete implementation of the {@link FluxManager} interface.
 * <p>
 * See {@link FluxManager#executeFlux(FluxExecutionRequest)}
 * <p>
 * See {@link FluxManager#processFluxes()}
 */
class FluxManagerImpl implements FluxManager {

    @Autowired private FluxContextService contextService
    @Autowired private FluxDebugger debugger
    @Autowired private FluxLoader loader
    @Autowired private SchedulerManager schedulerManager
    @Autowired private ApplicationEventPublisher publisher
    /**
     * Used here only to cancel a context's execution during termination.
     */
    @Autowired private FluxConcurrencyUnit concurrencyUnit
    @Autowired private FluxContextProcessorFactory contextProcessorFactory
    @Autowired private TriggerFluxServices triggerFluxServices
    @Autowired private ProcessWaitingStates processWaitingStates
    @Autowired private FluxValidator validator

    /**
     * Logger is keyed on the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass())

    /**
     * See {@link FluxManager#executeFlux(FluxExecutionRequest)}
     */
    long executeFlux(FluxExecutionRequest request) {
        logger.debug("Flux execution requested {}", request)

        Flux flux = loader.getFlux(request.fluxName)
        List errors = validator.validate(flux)
        // Any non-empty error list aborts before a context is created; a null list passes through
        // the safe navigation.
        if (errors?.size()) throw new InvalidFluxDefinitionException(flux.name, errors)

        FluxContext context = FluxContextFactory.build(flux, request)
        context.status = FluxStatus.PENDING
        // The instance returned by addContext replaces the local one, so the id returned below and
        // used by the debugger and loader is the stored one.
        context = contextService.addContext(context)

        if (request.debugged)
            // The debug context is built from the saved context, so it shares its id and
            // terminateFlux can find it by that id.
            debugger.addContext(FluxContextFactory.buildDebugContext(context, request))

        loader.submitFluxContext(context)

        // Resetting the scheduler lets processFluxes pick up the new pending context even if the
        // scheduler had stopped.
        schedulerManager.resetBehavior()
        return context.id
    }

    /**
     * See {@link FluxManager#sendEvent(long, io.toro.fluxengine.model.event.FluxEvent)}
     */
    PostEventState sendEvent(long contextId, FluxEvent event) {
        logger.debug("External event received for flux with id {} and request {}", contextId, event)

        // The single state is wrapped in a list so the same scheduler check serves both sendEvent
        // overloads.
        PostEventState processedWaitingState = processWaitingStates.apply contextId, event
        if (schedulerIsInactiveAndTransitionsNotEmpty([processedWaitingState])) schedulerManager.resetBehavior()

        return processedWaitingState
    }

    /**
     * See {@link FluxManager#sendEvent(io.toro.fluxengine.model.event.FluxEvent)}
     */
    FluxEventSummary sendEvent(FluxEvent event) {
        logger.debug("External event received for flux request {}", event)

        // Waiting contexts get the event before new fluxes are triggered; both results go into the
        // summary.
        List waitingStates = processWaitingStates.apply event

        List startedFluxes = triggerFluxServices.apply event

        if(schedulerIsInactiveAndTransitionsNotEmpty(waitingStates)) schedulerManager.resetBehavior()

        return new FluxEventSummary(waitingStates, startedFluxes)
    }

    private boolean schedulerIsInactiveAndTransitionsNotEmpty(List<PostEventState> transitionedFluxes) {
        // Example: a scheduler that is running and not timid yields false whatever the list holds;
        // a stopped or timid scheduler with one transitioned state yields true.
        !(schedulerManager.running && !schedulerManager.timid) && !transitionedFluxes.empty
    }

    /**
     * See {@link FluxManager#terminateFlux(long)}
     */
    @Override
    boolean terminateFlux(long contextId) {
        logger.debug("Termination requested for flux id={}", contextId)

        FluxContext fluxContext = contextService.getFluxContext(contextId)
        FluxDebugContext fluxDebugContext = debugger.getFluxContext(contextId)

        // The debug context is marked terminated even when no stored context exists.
        fluxDebugContext?.debugStatus = DebugStatus.TERMINATED

        if (fluxContext) {
            // The output is copied into the debug context while the stored context still exists.
            fluxDebugContext?.variableContext = fluxContext.output

            // Listeners receive the terminate event before the context is removed from the loader
            // and deleted from storage.
            publisher.publishEvent new FluxExecutionEvents.TerminateEvent(fluxContext)

            loader.removeFluxContext(fluxContext)
            contextService.deleteFluxContext(contextId)

            logger.debug("Flux ${fluxContext.fluxName}-${fluxContext.id} is now terminated")
        }

        // Cancellation and debugger cleanup run even when no context was found for the id.
        concurrencyUnit.cancelFluxExecution contextId

        debugger.deleteFluxContext(contextId)

        // The result tells whether a stored context was found for the id.
        return fluxContext != null
    }

    /**
     * See {@link FluxManager#terminateAllFluxesWithNameOf(java.lang.String)}
     */
    @Override
    boolean terminateAllFluxesWithNameOf(String name) {
        logger.debug("Flux termination requested for name: {}", name)

        List fluxContexts = contextService.getAllFluxContextsWithName(name)

        Map terminatedFluxServices = [:]
        for (fluxContext in fluxContexts)
            // Each result is keyed by context id.
            terminatedFluxServices.put fluxContext.id, this.terminateFlux(fluxContext.id)

        // Groovy truth turns the map into the boolean return: true when at least one context had
        // the name, false when none matched.
        return terminatedFluxServices
    }

    /**
     * See {@link FluxManager#processFluxes()}
     */
    @Override
    void processFluxes() {
        try {
            def contexts = contextService.fluxContextsReadyForProcessing
            if (contexts)
                // A processor is taken from the factory on each call and handed the whole batch of
                // ready contexts.
                contextProcessorFactory.get().accept contexts
            else if (contextService.noRunningFlux()) {
                logger.debug("No flux running")
                // The scheduler stops only when nothing is ready and no flux is running; otherwise
                // it keeps polling.
                schedulerManager.stop()
            }
        } catch (GenericJDBCException e) {
            // On a JDBC failure, log it and stop the scheduler
            logger.error("Cannot read the flux contexts ready for processing", e)
            schedulerManager.stop()
        }
    }
}
