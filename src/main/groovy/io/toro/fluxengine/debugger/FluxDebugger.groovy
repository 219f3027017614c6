package io.toro.fluxengine.debugger

import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.PostEventState

/**
 * Debugger interface.
 */
interface FluxDebugger {
    /**
     * Called prior to state execution.
     *
     * @param stateContext The {@linkplain FluxStateContext} of the flux being executed
     * @param executionEntry The {@linkplain FluxExecutionEntry} which initiated the execution
     * @return true if you intend to step to step, false otherwise
     */
    boolean intercept(final FluxStateContext stateContext, final FluxExecutionEntry executionEntry)

    /**
     * Called prior to transition execution.
     *
     * @param transitionContext The {@linkplain FluxTransitionContext} of the flux being executed
     * @param executionEntry The {@linkplain FluxExecutionEntry} which initiated the execution
     * @return true if you intend to step to step, false otherwise
     */
    boolean intercept(final FluxTransitionContext transitionContext, final FluxExecutionEntry executionEntry)

    /**
     * Add Flux model to be debugged.
     *
     * @param context The {@linkplain FluxDebugContext} of the flux to be debugged
     * @return The context that was added
     */
    FluxDebugContext addContext(FluxDebugContext context)

    /**
     * Add/remove a breakpoint for the Flux model.
     *
     * @param fluxContextId The id of the context
     * @param state The state associated with the breakpoint
     * @param value true to add, false to remove
     */
    void setBreakpoint(final long fluxContextId, final String state, final boolean value)

    /**
     * Check if a state has a breakpoint.
     *
     * @param fluxContextId The ID of the context
     * @param state The state to check
     * @return true if the state is associated with a breakpoint, false otherwise
     */
    boolean hasBreakpoint(final long fluxContextId, final String state)

    /**
     * Gets a Flux model from the queue.
     *
     * @param fluxContextId The ID of the context
     * @return The context
     */
    FluxDebugContext getFluxContext(final long fluxContextId)

    /**
     * Get all contexts currently being debugged.
     *
     * @return The contexts being debugged
     */
    Collection<FluxDebugContext> getContexts()

    /**
     * Remove Flux model from the queue.
     *
     * @param fluxContextId The id of the context
     * @return true if the context was found and deleted, false otherwise.
     */
    boolean deleteFluxContext(final long fluxContextId)

    /**
     * Delete all context in the queue.
     */
    void deleteAllContext()

    /**
     * Take a step.
     *
     * @param stepType The {@link StepType} to take
     * @param fluxContextId The ID of the context to perform the step on
     */
    void step(final StepType stepType, final long fluxContextId)

    /**
     * Send an event as if a listener fired one.
     *
     * @param fluxContextId The ID of the context to which that event is to be sent
     * @param event The event to be sent
     * @return The {@link PostEventState} of the event
     */
    PostEventState sendDebugEvent(final long fluxContextId, FluxEvent event)

    /**
     * Attaches a debugger to the given context.
     *
     * @param contextId The ID of the context within the debugger to attach to
     * @param step      Determines whether or not to pause execution of the context immediately after it is successfully attached.
     */
    FluxDebugContext attach(final long contextId, final boolean step)
}
