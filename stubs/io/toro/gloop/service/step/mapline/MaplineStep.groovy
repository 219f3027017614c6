/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.service.step.mapline

import com.fasterxml.jackson.annotation.JsonProperty

import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.step.Step

/** Copies the value named 'from' in one model to the name 'to' in another. */
class MaplineStep extends Step {

    @JsonProperty
    String from
    @JsonProperty
    String to

    @Override
    Step invoke(GloopExecutionContext context) throws Exception {
        invoke(context, context.currentVariableContext, context.currentVariableContext)
    }

    Step invoke(GloopExecutionContext context, GloopModel input, GloopModel output) {
        output.put(to, input.get(from))
        this
    }
}
