package io.toro.fluxengine.service.manager.impl.concurrency

import io.toro.fluxengine.debugger.FluxExecutionEntry

/**
 * Runs flux execution entries apart from the caller and keeps track of the running ones by context id.
 */
interface FluxConcurrencyUnit {
    void submitFluxExecutionEntry(FluxExecutionEntry entry)

    boolean cancelFluxExecution(long contextId)

    boolean isRunning(long contextId)
}
