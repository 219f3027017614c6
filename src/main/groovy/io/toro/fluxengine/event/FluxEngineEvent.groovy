/*
 * Base Spring application event whose source is a FluxExecutionEntry: the constructor stores the
 * entry as the event source, and both getters cast it back so listeners get the entry without
 * casting.
 */
package io.toro.fluxengine.event

import io.toro.fluxengine.debugger.FluxExecutionEntry

import org.springframework.context.ApplicationEvent

/**
 * This is the base class for all events fired by the FluxEngine.
 */
abstract class FluxEngineEvent extends ApplicationEvent {
    /**
     * Instantiate an event providing a {@linkplain FluxExecutionEntry}.
     *
     * @param executionEntry The {@linkplain FluxExecutionEntry} source
     */
    FluxEngineEvent(FluxExecutionEntry executionEntry) {
        super(executionEntry)
    }

    /**
     * Get the source of the event.
     *
     * @return The source
     */
    @Override
    FluxExecutionEntry getSource() {
        // The cast holds because the only constructor accepts nothing but a FluxExecutionEntry.
        return super.getSource() as FluxExecutionEntry
    }

    /**
     * Get the source of the event.
     *
     * @return The source
     */
    FluxExecutionEntry getExecutionEntry() { getSource() }
}
