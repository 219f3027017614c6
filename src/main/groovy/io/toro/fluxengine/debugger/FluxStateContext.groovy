package io.toro.fluxengine.debugger

import io.toro.fluxengine.model.FluxState
import io.toro.gloop.object.property.GloopModel

/**
 * The input and output values of one state of a running flux.
 */
class FluxStateContext {
    String name
    GloopModel input = new GloopModel('input')
    GloopModel output = new GloopModel('output')

    FluxStateContext() {}

    FluxStateContext(FluxState state) {
        name = state.name
        input.setValue(state.input)
        output.setValue(state.output)
    }

    FluxTransitionContext getTransitionContext(String event) {
        new FluxTransitionContext(this, event)
    }
}
