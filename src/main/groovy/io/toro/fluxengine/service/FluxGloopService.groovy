/*
 * A Gloop service that skips preparing the context model and, when cleaning, returns the current
 * variable context itself as the resulting model.
 */
package io.toro.fluxengine.service

import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.GloopService

class FluxGloopService extends GloopService {

    public FluxGloopService(String name) {
        super(name)
    }

    @Override
    void prepareContextModel(GloopExecutionContext context) {}

    @Override
    GloopModel cleanContextModel(GloopExecutionContext context) {
        return context.getCurrentVariableContext()
    }
}
