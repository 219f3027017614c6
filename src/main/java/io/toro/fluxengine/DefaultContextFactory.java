/*
 * Builds a pending execution context from a request and its flux definition. It picks the start
 * state, merges the request's inputs into the flux's declared inputs, and chooses the tags. It
 * also builds a debug context keyed by the execution's id, holding the request's breakpoints and
 * an optional start step.
 */
package io.toro.fluxengine;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.constant.ReservedVariables;
import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.FluxState;
import io.toro.fluxengine.util.FluxTagsUtils;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultContextFactory implements ContextFactory {

    private static final Logger logger = LoggerFactory.getLogger(DefaultContextFactory.class);

    @Override
    public FluxContext execution(FluxExecutionRequest request, Flux flux) {
        FluxContext context = new FluxContext(request.getFluxName(), flux.getStates());
        String resolvedStartState = flux.getStartState();
        String requestStartState = request.getStartState();
        // A requested start state is used only if a state in the flux has exactly that name. For
        // example, a request for 'review' on a flux whose states are 'start' and 'end' logs a
        // warning and keeps the flux's own start state.
        if (!Strings.isNullOrEmpty(requestStartState)) {
            Optional<String> actualStartState = flux.getStates().stream()
                    .filter(s -> requestStartState.equals(s.getName()))
                    .map(FluxState::getName).findFirst();
            if (actualStartState.isPresent()) {
                resolvedStartState = actualStartState.get();
            } else {
                logger.warn(
                        "Requested start state with name '{}' was not found. Flux will start at '{}' instead.",
                        requestStartState, resolvedStartState);
            }
        }
        context.setStartState(resolvedStartState);
        context.getInput().addChildren(flux.getInput().getGloopProperties());
        for (GloopObject input : request.getInputAsGloopModel().getGloopProperties()) {
            // Declared inputs are looked up under their name plus the $Gloop suffix. A request
            // input whose name matches overwrites that declared value, a reserved variable is
            // added as a new child, and any other request input is dropped.
            GloopObject fluxInput = (GloopObject) context.getInput().get(input.getName() + "$Gloop");
            if (fluxInput != null && Objects.equals(input.getName(), fluxInput.getName())) {
                fluxInput.setValue(input.getValue());
            } else if (ReservedVariables.VALUES.contains(input.getName())) {
                context.getInput().addChild(input);
            }
        }
        context.getOutput().addChildren(flux.getOutput().getGloopProperties());
        Collection<String> tags = new ArrayList<>(request.getTags());
        // Tags evaluated from the flux definition against the merged input replace the request's
        // tags entirely. The request's tags are kept only when the flux declares none.
        if (!flux.getTags().isEmpty()) {
            tags = FluxTagsUtils.evaluate(context.getInput(), flux.getTags());
        }
        // The tag set is fixed as an immutable copy, so later changes to the request's tags do not
        // reach the context.
        context.setTags(ImmutableSet.copyOf(tags));
        context.setDebugged(request.isDebugged());
        context.setStatus(FluxStatus.PENDING);
        context.getAttributes().putAll(request.getAttributes());
        return context;
    }

    @Override
    public FluxDebugContext debug(FluxContext executionContext, FluxExecutionRequest request) {
        FluxDebugContext debugContext = new FluxDebugContext(executionContext.getId());
        debugContext.getBreakpoints().addAll(request.getBreakpoints());
        // Only with a start step is the step history reset, so it then holds just that step, which
        // is also the current step.
        if (request.getStartStep() != null) {
            debugContext.getStepHistory().clear();
            debugContext.setCurrentStep(request.getStartStep());
            debugContext.getStepHistory().add(debugContext.getCurrentStep());
        }
        return debugContext;
    }
}
