/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.service.step.invoke

import com.fasterxml.jackson.annotation.JsonProperty

import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.step.Step

/**
 * Base of a step that starts a flux. invoke fills the input model from the context model by name;
 * the subclass starts the flux and hands its output to populateOutputModel.
 */
abstract class InvokeFluxStep extends Step {

    static final String START_STATE = 'startState'
    static final String TAGS = 'tags'
    static final String CONTEXT_ID = 'contextId'

    @JsonProperty
    String namespace

    private GloopModel inputModel = new GloopModel('input')

    InvokeFluxStep(String namespace) {
        this.namespace = namespace
    }

    GloopModel getInputModel(boolean loadModel) {
        inputModel
    }

    GloopModel getInputModel() {
        getInputModel(true)
    }

    @Override
    Step invoke(GloopExecutionContext context) throws Exception {
        GloopModel variables = context.currentVariableContext
        [START_STATE, TAGS].each {
            if (variables.get(it) != null) getInputModel().put(it, variables.get(it))
        }
        getInputModel().gloopProperties.each {
            def value = variables.get(it.name)
            if (value != null) it.value = value
        }
        this
    }

    void populateOutputModel(GloopModel output, GloopExecutionContext context) {
        output.gloopProperties.each { context.currentVariableContext.put(it.name, it.value) }
    }
}
