package io.toro.fluxengine.model

import io.toro.gloop.service.step.mapline.MaplineStep

/**
 * Leads from a state to the state 'to' on an event, after an optional wait expression, mapping
 * values with its lines.
 */
class FluxStateTransition {
    String event
    String to
    String wait
    List<MaplineStep> lines = []
}
