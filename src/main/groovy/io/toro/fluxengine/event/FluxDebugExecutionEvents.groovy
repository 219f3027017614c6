/*
 * Groups debugger execution events; a status change event hands its execution entry to the base
 * event and gets its status set separately.
 */
package io.toro.fluxengine.event

import io.toro.fluxengine.debugger.DebugStatus
import io.toro.fluxengine.debugger.FluxExecutionEntry

class FluxDebugExecutionEvents {

    // fires when the debug status of an execution changes
    static class StatusChangeEvent extends FluxEngineEvent {
        /**
         * The constructor leaves this null, so callers must assign it after creating the event.
         */
        DebugStatus status

        StatusChangeEvent(FluxExecutionEntry executionEntry) {
            super(executionEntry)
        }
    }
}
