/*
 * Builds HTTP 200 responses whose bodies are Groovy maps holding a message plus, depending on the
 * case, a context ID, event transitions or executions.
 */
package io.toro.fluxengine.response

import io.toro.fluxengine.model.event.FluxEventSummary
import io.toro.fluxengine.model.event.PostEventState
import org.springframework.http.ResponseEntity

class Success {

    public static ResponseEntity fluxExecuting(String fluxName, String contextId) {
        return ResponseEntity.ok(message: "Flux ${fluxName} is now executing".toString(), contextId: contextId)
    }

    public static ResponseEntity fluxTerminated() {
        return ResponseEntity.ok(message: "Flux terminated")
    }

    public static ResponseEntity eventSent(String event, FluxEventSummary summary) {
        // The null-safe access gives null transitions and executions when the summary is missing,
        // instead of throwing; toString turns each GString message into a plain String.
        return ResponseEntity.ok(message: "Event ${event} has been sent".toString(), transitions: summary?.transitions, executions: summary?.executions)
    }

    public static ResponseEntity eventSentTo(long id, String event, PostEventState transition) {
        return ResponseEntity.ok(message: "Event ${event} has been sent to Flux with ID: ${id}".toString(), transition: transition)
    }
}
