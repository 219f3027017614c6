/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.engine

import io.toro.gloop.object.property.GloopModel

class GloopExecutionContext implements Closeable {

    GloopModel currentVariableContext

    GloopExecutionContext() {
        this(new GloopModel('context'))
    }

    GloopExecutionContext(GloopModel currentVariableContext) {
        this.currentVariableContext = currentVariableContext
    }

    @Override
    void close() {}
}
