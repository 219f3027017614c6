package io.toro.fluxengine.model

import io.toro.fluxengine.debugger.StepType
import io.toro.gloop.object.property.GloopModel

/**
 * Asks for a flux to be run. The input is a model of named values or a list of values taken in
 * the order the flux declares its input.
 */
class FluxExecutionRequest {
    String fluxName
    String startState
    Object input = new GloopModel('input')
    Set<String> tags = new HashSet<>()
    boolean debugged
    Set<String> breakpoints = new HashSet<>()
    StepType startStep

    FluxExecutionRequest() {}

    FluxExecutionRequest(String fluxName) {
        this.fluxName = fluxName
    }

    void setInput(Object input) {
        this.input = input instanceof Map ? GloopModel.fromMap((Map) input) : input
    }

    GloopModel getInputAsGloopModel() {
        (GloopModel) input
    }

    @Override
    String toString() {
        "FluxExecutionRequest(fluxName: $fluxName, startState: $startState, input: $input, tags: $tags)"
    }

    static class FluxExecutionRequestBuilder {
        private final FluxExecutionRequest request

        FluxExecutionRequestBuilder(String fluxName) {
            request = new FluxExecutionRequest(fluxName)
        }

        FluxExecutionRequestBuilder input(Object input) {
            request.input = input
            this
        }

        FluxExecutionRequest build() {
            request
        }
    }
}
