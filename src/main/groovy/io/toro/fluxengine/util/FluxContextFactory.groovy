/*
 * Builds the runtime context for running a flux from its definition and an execution request.
 * `build` picks the start state, copies the flux's declared inputs and then overwrites their
 * values from the request input, matched by name or by position, before adding outputs, tags and
 * the debug flag. `buildDebugContext` takes the built context's id, so it runs after `build`.
 */
package io.toro.fluxengine.util

import io.toro.fluxengine.constant.ReservedVariables
import io.toro.fluxengine.debugger.FluxDebugContext
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxExecutionRequest
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.object.property.GloopObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FluxContextFactory {

    private static final Logger logger = LoggerFactory.getLogger(FluxContextFactory)

    /**
     * Prepare flux context for execution
     */
    static FluxContext build(Flux flux, FluxExecutionRequest request) {
        FluxContext context = new FluxContext(request.fluxName, flux.states)

        String resolvedStartState = flux.startState
        if (request.startState) {
            // The requested start state is used only if a state with that name exists; for
            // example, with states A and B, a request for B starts at B, while a request for Z
            // keeps the flux default.
            String requestedStartState = flux.states.find { it.name == request.startState }?.name
            if (requestedStartState) {
                resolvedStartState = requestedStartState
            }
            else {
                logger.warn("Requested start state with name '${request.startState}' was not found. "
                        + "Flux will start at '${resolvedStartState}' instead.")
            }
        }
        context.startState = resolvedStartState

        // append flux inputs to context
        context.input.addChildren(flux.input.gloopProperties)

        // overwrite flux inputs with request input (if GloopModel)
        if (request.input instanceof GloopModel) {
            request.input.gloopProperties.each {
                // The lookup key is the property name plus '$Gloop', and the found input's name
                // must still equal the request property's name before its value is replaced.
                GloopObject fluxInput = context.input.get(it.getName() + '$Gloop')
                if (fluxInput && it.getName() == fluxInput.getName()) {
                    fluxInput.setValue(it.getValue())
                }
                else if (ReservedVariables.VALUES.contains(it.getName())) {
                    context.input.addChild(it)
                }
            }
        }
        // overwrite flux inputs with request input (if array/list)
        else if ([Collection, Object[]].any { it.isAssignableFrom(request.input.getClass()) }) {
            List properties = context.input.getGloopProperties()
            request.input.eachWithIndex { input, index ->
                if (index < properties.size()) {
                    GloopObject fluxInput = properties.get(index)
                    if (fluxInput) {
                        fluxInput.setValue(input)
                    }
                }
            }
        }

        // append flux outputs to context
        context.output.addChildren(flux.output.gloopProperties)

        // collect tags; evaluated flux tags replace the request tags when defined
        List tags = []
        tags.addAll(request.tags)
        // Flux tags replace the request tags entirely, and they are evaluated against the already
        // merged input, so this must follow the input overwrite.
        if (flux.tags) {
            tags = FluxTagsUtils.evaluate(context.input, flux.tags)
        }
        context.tags = tags
        context.debugged = request.debugged

        context
    }

    /**
     * Prepare debug context for flux execution
     */
    static FluxDebugContext buildDebugContext(FluxContext context, FluxExecutionRequest request) {
        FluxDebugContext debugContext = new FluxDebugContext(context.id)
        debugContext.breakpoints.addAll(request.breakpoints)
        if (request.startStep) {
            // Clearing first leaves the start step as the only history entry.
            debugContext.stepHistory.clear()
            debugContext.currentStep = request.startStep
            debugContext.stepHistory << debugContext.currentStep
        }

        debugContext
    }
}
