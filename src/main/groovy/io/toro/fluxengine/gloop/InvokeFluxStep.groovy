/*
 * Extends the gloop invoke-flux step so that it loads a flux lazily from the application context
 * by its namespace, merges the flux's input properties into the step's input model, and starts the
 * flux through the flux manager. invoke finds the manager, runs the parent step, and sorts the
 * input properties into start state, tags and flux input. It then starts the flux and passes a
 * model holding the returned context id to populateOutputModel. The loaded flux and the
 * input-loaded flag are cached on each instance.
 */
package io.toro.fluxengine.gloop

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import io.toro.fluxengine.context.ApplicationContextHolder
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxExecutionRequest
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.service.manager.FluxManager
import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.exception.GloopException
import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.exception.InvalidFluxDefinitionException
import io.toro.gloop.object.property.GloopLong
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.step.Step

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class InvokeFluxStep extends io.toro.gloop.service.step.invoke.InvokeFluxStep {

    private static Logger logger = LoggerFactory.getLogger(InvokeFluxStep)

    private FluxManager fluxManager

    private boolean inputLoaded
    private Flux flux

    @JsonCreator
    InvokeFluxStep(@JsonProperty("namespace") String namespace) {
        super(namespace)
    }

    Flux getFlux() {
        // Only a successful load is cached; an absent context or a failed lookup leaves flux null,
        // so the next call tries again.
        if (!flux) {
            ApplicationContextHolder.context()
                    .map { c -> c.getBean(FluxLoader) }
                    .ifPresent {
                        try {
                            flux = it.getFlux(namespace)
                            comments = flux.comment
                        } catch (InvalidFluxDefinitionException e) {
                            logger.warn("Unable to load flux '${namespace}'", e)
                        } catch (FluxNotFoundException e) {
                            logger.warn("Unable to load flux '${namespace}'", e)
                        }
                    }
        }
        return flux
    }

    @Override
    GloopModel getInputModel(boolean loadModel) {
        GloopModel model = super.getInputModel(loadModel)
        if (loadModel) {
            // The merge runs once for each instance, and only on a loading call; properties the
            // model already has keep their own definitions.
            if (!inputLoaded) {
                // Add the flux's input properties that the model doesn't have yet
                getFlux()?.getInput()
                        ?.getGloopProperties()
                        ?.each {
                            if (model.get(it.getName()) == null) {
                                model.addChild(it)
                            }
                        }

                inputLoaded = true
            }
        }

        return model
    }

    @Override
    Step invoke(GloopExecutionContext context) throws Exception {
        // The manager is resolved before super.invoke, so an empty application context fails with
        // GloopException before the step runs.
        if (!fluxManager) {
            ApplicationContextHolder.context()
                    .map { c -> fluxManager = c.getBean(FluxManager) }
                    .orElseThrow { new GloopException("Flux manager is required to invoke a flux service") }
        }

        Step step = super.invoke(context)

        FluxExecutionRequest request = new FluxExecutionRequest(namespace)
        getInputModel().getGloopProperties()
                .each {
                    // START_STATE and TAGS go to request fields; every other property becomes flux
                    // input, so these two names never reach the flux.
                    if (START_STATE == it.getName()) {
                        request.startState = it.value
                    } else if (TAGS == it.getName()) {
                        request.tags.addAll((Set) it.value)
                    } else {
                        request.getInputAsGloopModel().addChild(it)
                    }
                }

        // The flux's result is not awaited; only its context id is put into the output.
        long contextId = fluxManager.executeFlux(request)
        GloopModel output = new GloopModel("output")
        output.addChild(new GloopLong(CONTEXT_ID, contextId))

        populateOutputModel(output, context)

        return step
    }
}
