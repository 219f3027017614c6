package io.toro.fluxengine.service.manager

import io.toro.fluxengine.model.FluxExecutionRequest
import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.FluxEventSummary
import io.toro.fluxengine.model.event.PostEventState

/**
 * <code>FluxManager</code> deals with the program logic and hides the complexity of the execution logic from <code>Controller</code>
 *
 * @see io.toro.fluxengine.service.context.FluxContextService
 * @see io.toro.fluxengine.scheduler.SchedulerManager
 * @see io.toro.fluxengine.service.loader.FluxLoader
 */
interface FluxManager {

    /**
     * Runs the requested flux.
     * <p>
     * Loads the flux model by flux name from the request and validates it. If the flux is valid, creates and saves
     * a new pending flux context, registers it with the debugger if debugging was requested, submits it to the loader
     * and resets the scheduler behavior, returning the generated context ID.
     *
     * @param request {@link FluxExecutionRequest} used for requesting flux execution
     * @return id of the {@link io.toro.fluxengine.model.FluxContext}
     * @throws io.toro.fluxengine.exception.InvalidFluxDefinitionException flux is not valid
     */
    long executeFlux(FluxExecutionRequest request)

    /**
     * Sends the arrived event to the flux context with the given id
     *
     * @param contextId target flux context <i>id</i>
     * @param event event awaited by the <i>flux</i>
     * @return resulting {@link PostEventState}
     */
    PostEventState sendEvent(long contextId, FluxEvent event)

    /**
     * Sends the arrived event to the waiting fluxes and triggers the fluxes started by it.
     *
     * @param event object that should be published
     * @return {@link FluxEventSummary} of the waiting states and the started fluxes
     */
    FluxEventSummary sendEvent(FluxEvent event)

    /**
     * Terminates the respective flux context and de-registers it from
     * <code>FluxDebugger</code>
     * <p>
     * This operation deletes the flux context
     *
     * @param id  context id to be terminated
     * @return status of the termination process
     */
    boolean terminateFlux(long id)

    /**
     * Terminates all flux contexts that has the given <code>name</code>
     *
     * @param name name of the flux to terminate
     * @return whether any flux context was terminated
     */
    boolean terminateAllFluxesWithNameOf(String name)

    /**
     * Processes the flux contexts ready for processing
     *
     * @see #executeFlux(FluxExecutionRequest)
     */
    void processFluxes()

}
