/*
 * Builds two kinds of model. Content models reuse the context's own property objects. Validation
 * models are built from the definition's models under the state's name. In content models the list
 * order sets precedence, since adding a child replaces one of the same name; validation models
 * apply each listed model in turn. The exception model packs a throwable and the flux history into
 * the reserved exception variable.
 */
package io.toro.fluxengine.util

import io.toro.fluxengine.debugger.FluxStackTraceElement
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.constant.ReservedVariables
import io.toro.gloop.object.converter.GloopObjectConverterManager
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.object.property.GloopObject

/**
 * Builds the models that states and transitions run on. A content model holds the very properties
 * of the flux and state models, so setting a value there sets it in the context.
 */
class GloopFactory {

    static GloopModel buildStateContentModel(FluxContext context, FluxStateContext stateContext) {
        // With the same name in several models, the last one wins: flux output over state output,
        // state output over state input, and state input over flux input.
        contentModel('state', [context.input, stateContext.input, stateContext.output, context.output])
    }

    static GloopModel buildTransitionInputModel(FluxContext context, FluxStateContext stateContext) {
        contentModel('transitionInput', [context.input, stateContext.input, stateContext.output])
    }

    static GloopModel buildTransitionOutputModel(FluxContext context, FluxStateContext nextStateContext) {
        // Returns the next state's own input model, so transition output is written straight into
        // it.
        nextStateContext.input
    }

    static GloopModel buildStateValidationModel(Flux flux, FluxState state) {
        // Uses the same model order as the state content model, but takes values from the
        // definition.
        validationModel(state.name, [flux.input, state.input, state.output, flux.output])
    }

    static GloopModel buildTransitionInputValidationModel(Flux flux, FluxState state) {
        validationModel(state.name, [flux.input, state.input, state.output])
    }

    static GloopModel buildTransitionOutputValidationModel(Flux flux, FluxState nextState) {
        validationModel(nextState.name, [nextState.input])
    }

    static GloopModel buildExceptionModel(Throwable throwable, Deque<FluxStackTraceElement> history) {
        GloopModel model = new GloopModel(ReservedVariables.EVENT_EXCEPTION)
        model.put('message', throwable.message)
        model.put('type', throwable.class.name)
        // Each history entry becomes a model when the converter can make one, otherwise its text,
        // e.g. "orders.Create -> ship (state 2)".
        model.put('fluxStackTrace', history.collect { GloopObjectConverterManager.convert(it, GloopModel) ?: it.toString() })
        model
    }

    private static GloopModel contentModel(String name, List<GloopModel> models) {
        GloopModel model = new GloopModel(name)
        // Gathers each model's properties into one list and adds them in order.
        models*.gloopProperties.flatten().each { model.addChild((GloopObject) it) }
        model
    }

    private static GloopModel validationModel(String name, List<GloopModel> models) {
        GloopModel model = new GloopModel(name)
        models.each { model.setValue(it) }
        model
    }
}
