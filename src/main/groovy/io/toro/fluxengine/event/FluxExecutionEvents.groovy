/*
 * Defines the event types that a flux execution raises, each as a static nested subclass of
 * FluxEngineEvent. Every constructor passes a FluxExecutionEntry up to the superclass and adds at
 * most an event name, a state name or a throwable. The classes share no state and have no required
 * call order.
 */
package io.toro.fluxengine.event

import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.model.FluxContext

class FluxExecutionEvents {

    static class StartedEvent extends FluxEngineEvent {
        StartedEvent(FluxExecutionEntry executionEntry) {
            super(executionEntry)
        }
    }

    static class TerminateEvent extends FluxEngineEvent {
        TerminateEvent(FluxExecutionEntry entry) {
            super(entry)
        }

        /**
         * Wraps the bare context in a new entry with a null first argument, so a terminate event
         * can be raised without an existing entry.
         */
        TerminateEvent(FluxContext context) {
            super(new FluxExecutionEntry(null, context))
        }

    }

    static class StateExecuteEvent extends FluxEngineEvent {
        StateExecuteEvent(FluxExecutionEntry latest) {
            super(latest)
        }
    }

    static class StateExecutedEvent extends FluxEngineEvent {
        String event

        StateExecutedEvent(FluxExecutionEntry latest, String event) {
            super(latest)
            this.event = event
        }
    }


    static class TransitionExecuteEvent extends FluxEngineEvent {
        TransitionExecuteEvent(FluxExecutionEntry latest) {
            super(latest)
        }
    }

    static class TransitionExecutedEvent extends FluxEngineEvent {
        TransitionExecutedEvent(FluxExecutionEntry latest) {
            super(latest)
        }
    }

    static class ErrorEvent extends FluxEngineEvent {
        String state
        Throwable throwable

        /**
         * State and throwable are kept exactly as given, null included, with no checks.
         */
        ErrorEvent(FluxExecutionEntry latest, String state, Throwable throwable) {
            super(latest)
            this.state = state
            this.throwable = throwable
        }
    }

    static class ExternalEventAccepted extends FluxEngineEvent {
        String event
        String state

        /**
         * The event and state strings are stored unchecked.
         */
        ExternalEventAccepted(FluxExecutionEntry latest, String event, String state) {
            super(latest)
            this.event = event
            this.state = state
        }
    }

}
