package io.toro.fluxengine.debugger

import groovy.transform.TupleConstructor

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext

/**
 * A flux definition with one of its running contexts.
 */
@TupleConstructor
class FluxExecutionEntry {
    Flux flux
    FluxContext context
}
