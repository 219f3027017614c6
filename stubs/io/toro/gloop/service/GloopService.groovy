/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.service

import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.step.Step

/** Runs its child steps in order on one execution context. */
class GloopService {

    String name
    List<Step> children = []

    GloopService(String name) {
        this.name = name
    }

    void addChild(Step step) {
        if (step) children << step
    }

    GloopModel invokeService(GloopExecutionContext context) {
        prepareContextModel(context)
        children.each { it.invoke(context) }
        cleanContextModel(context)
    }

    void prepareContextModel(GloopExecutionContext context) {}

    GloopModel cleanContextModel(GloopExecutionContext context) {
        context.currentVariableContext
    }
}
