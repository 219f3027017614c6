/*
 * Starts flux executions and routes external events to them by creating, storing and updating
 * contexts, then publishing engine events. It never runs a flux itself. An execution validates the
 * flux, builds a pending context, stores it through the context service and publishes an
 * execution-requested event. An event starts new executions of every flux that lists it as a
 * trigger and sets matching waiting contexts back to pending. Terminate, pause and resume only
 * look up contexts and publish requests.
 */
package io.toro.fluxengine;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.exception.FluxNotFoundException;
import io.toro.fluxengine.exception.InvalidFluxDefinitionException;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.FluxState;
import io.toro.fluxengine.model.event.FluxEvent;
import io.toro.fluxengine.model.event.FluxEventSummary;
import io.toro.fluxengine.model.event.PostEventState;
import io.toro.fluxengine.service.context.FluxContextService;
import io.toro.fluxengine.service.loader.FluxLoader;
import io.toro.fluxengine.util.GloopFactory;
import io.toro.fluxengine.util.GloopUtils;
import io.toro.fluxengine.validator.FluxValidator;
import io.toro.fluxengine.validator.error.FluxDefinitionError;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link FluxManager} by composing together a {@link FluxContextService},
 * {@link FluxValidator} and {@link FluxEngineEventPublisher}.
 */
public final class DefaultFluxManager implements FluxManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultFluxManager.class);

    private final FluxContextService contextService;
    /**
     * Holds the per-run copy of each flux definition, found by flux name, a hyphen and the context
     * id, so flux 'orders' running as context 42 is found under 'orders-42'.
     */
    private final FluxRepository repository;

    /**
     * These collaborators can be replaced. By default they are the standard context factory, a
     * validator that reports no errors, and a publisher that does nothing until setEventPublisher
     * is called.
     */
    private ContextFactory contextFactory;
    private FluxValidator validator;
    private FluxEngineEventPublisher eventPublisher;

    public DefaultFluxManager(FluxContextService contextService, FluxRepository repository) {
        this.contextService = Objects.requireNonNull(contextService, "contextService is null");
        this.repository = repository;
        contextFactory = new DefaultContextFactory();
        validator = target -> Collections.emptyList();
        eventPublisher = NoOpFluxEngineEventPublisher.getInstance();
    }

    public void setValidator(FluxValidator validator) {
        this.validator = Objects.requireNonNull(validator, "validator is null");
    }

    public void setEventPublisher(FluxEngineEventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    public void setContextFactory(ContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    @Override
    public FluxContext execute(FluxExecutionRequest request, FluxLoader loader) {
        Objects.requireNonNull(request, "request is null");
        Objects.requireNonNull(loader, "loader is null");
        String name = request.getFluxName();
        // A flux the loader does not know raises FluxNotFoundException, which is what
        // CompositeFluxManager catches to try its next manager.
        Flux flux = loader.getFlux(name).orElseThrow(() -> new FluxNotFoundException(name));
        return execute(request, flux);
    }

    @Override
    public FluxContext execute(FluxExecutionRequest request, Flux flux) {
        Objects.requireNonNull(request, "request is null");
        Objects.requireNonNull(flux, "flux is null");
        logger.debug("Flux execution requested {}", request);
        // Validation runs before any context is stored, so an invalid definition leaves nothing
        // behind. Any non-empty error list aborts the call and carries all the errors.
        if (validator != null) {
            List<FluxDefinitionError> errors = validator.validate(flux);
            if (errors != null && !errors.isEmpty()) {
                throw new InvalidFluxDefinitionException(flux.getName(), errors);
            }
        }
        FluxContext context = contextFactory.execution(request, flux);
        // Every later step, including the id that is logged and published, uses the context the
        // service returns, not the one built here.
        context = contextService.addContext(context);
        logger.debug("Flux execution request sent contextId={}", context.getId());
        // A debug context is built only for debugged requests; otherwise the event carries null in
        // its place.
        FluxEngineEvents.ExecutionRequestedEvent executionEvent = new FluxEngineEvents.ExecutionRequestedEvent(flux,
                context, request, request.isDebugged() ? contextFactory.debug(context, request) : null);
        eventPublisher.publish(executionEvent);
        return context;
    }

    @Override
    public FluxEventSummary sendEvent(FluxEvent event, FluxLoader loader) {
        Objects.requireNonNull(event, "event is null");
        Objects.requireNonNull(loader, "loader is null");
        logger.debug("Sending flux event {}", event);
        ImmutableList.Builder<PostEventState> transitioned = ImmutableList.builder();
        ImmutableList.Builder<PostEventState> triggered = ImmutableList.builder();
        String eventString = event.getEvent();
        List<Flux> allFlux = loader.getNamespaces().stream()
                .map(loader::getFlux)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // When no flux loads at all, nothing is triggered; waiting contexts take their definitions
        // from the repository, so they are transitioned in any case.
        if (!allFlux.isEmpty()) {
            // This writes into the event's own input. applyEvent later copies that same input onto
            // the waiting states.
            GloopUtils.put(event.getInput(), new GloopString("$triggerFluxEvent", eventString));
            // Every loaded flux whose triggers include this event starts a new execution, so a
            // single event can start several fluxes.
            allFlux.stream().filter(flux -> flux.getTriggers().contains(eventString))
                    .forEach(flux -> triggered.add(trigger(flux, event)));
        }
        // Each waiting context gets its state input updated and is marked pending. The recorded
        // state is still the state it waited in, because applyEvent does not change the current
        // state.
        for (Map.Entry<Flux, FluxContext> entry : getWaiting(event).entrySet()) {
            FluxContext context = entry.getValue();
            applyEvent(event, context, entry.getKey());
            transitioned.add(new PostEventState(context.getId(), context.getCurrentState()));
        }
        FluxEventSummary summary = new FluxEventSummary(transitioned.build(), triggered.build());
        logger.debug("Triggered flux services: {}", summary.getExecutions());
        logger.debug("Transitioned flux services: {}", summary.getTransitions());
        return summary;
    }

    @Override
    public PostEventState sendEvent(FluxEvent event, long id) {
        Objects.requireNonNull(event, "Event is null");
        FluxContext context = contextService.getFluxContext(id);
        // For a debug event only a debugged context counts; a normal context is reported as not
        // found.
        if (event.isDebug()) {
            context = context != null && context.isDebugged() ? context : null;
        }
        if (context == null) {
            throw new FluxNotFoundException(id);
        }
        String name = context.getFluxName();
        Flux flux = repository.findByName(name + "-" + id).orElseThrow(() -> new FluxNotFoundException(name));
        // A context that is not waiting, or whose current state does not define this event, raises
        // IllegalStateException rather than FluxNotFoundException. CompositeFluxManager therefore
        // does not try another manager in that case.
        Preconditions.checkState(isWaitingForEvent(context, flux, event.getEvent()),
                "Flux with id=" + id + " is not currently waiting for event=" + event.getEvent());
        logger.debug("Sending flux event id={}, event={}", id, event);
        applyEvent(event, context, flux);
        String currentState = context.getCurrentState();
        logger.debug("Transitioned flux service id={}, name={}, state={}", id, name, currentState);
        return new PostEventState(id, currentState);
    }

    @Override
    public Optional<FluxContext> terminate(long id) {
        logger.debug("Termination requested for flux with id={}", id);
        FluxContext context = contextService.getFluxContext(id);
        if (context != null) {
            // Only a request is published, and it carries no flux. An unknown id gives an empty
            // result, which makes CompositeFluxManager try its next manager.
            eventPublisher.publish(new FluxEngineEvents.TerminationRequestedEvent(null, context));
        }
        return Optional.ofNullable(context);
    }

    @Override
    public List<FluxContext> terminate(String name) {
        logger.debug("Flux termination requested for flux with name={}", name);
        List<FluxContext> contexts = contextService.getAllFluxContextsWithName(name);
        List<FluxContext> terminated = new ArrayList<>();
        for (FluxContext context : contexts) {
            try {
                // A failing termination is logged and skipped, so the remaining contexts with this
                // name are still handled. Only contexts found by id are returned.
                terminate(context.getId()).ifPresent(terminated::add);
            } catch (Throwable e) {
                logger.warn("Failed to terminate flux name=" + name + ", id=" + context.getId(), e);
            }
        }
        return terminated;
    }

    @Override
    public Optional<FluxContext> pause(long id) {
        logger.debug("Pause requested for flux with id={}", id);
        FluxContext context = contextService.getFluxContext(id);
        if (context == null) {
            return Optional.empty();
        }

        // Pausing needs the per-run definition. A context without one is left alone and reported
        // as empty.
        Optional<Flux> flux = repository.findByName(context.getFluxName() + "-" + context.getId());
        if (!flux.isPresent()) {
            return Optional.empty();
        }

        eventPublisher.publish(new FluxEngineEvents.PauseRequestedEvent(flux.get(), context));
        return Optional.of(context);
    }

    @Override
    public List<FluxContext> pause(String name) {
        logger.debug("Pause requested for flux with name={}", name);
        List<FluxContext> contexts = contextService.getAllFluxContextsWithName(name);
        if (contexts != null && ! contexts.isEmpty()) {
            // The full list is returned, including contexts whose own pause found no definition.
            // Terminate by name, by contrast, returns only the contexts it acted on.
            contexts.forEach(context -> pause(context.getId()));
        }
        return contexts;
    }

    @Override
    public Optional<FluxContext> resume(long id) {
        logger.debug("Resume requested for flux with id={}", id);
        FluxContext context = contextService.getFluxContext(id);
        if (context == null) {
            return Optional.empty();
        }

        Optional<Flux> flux = repository.findByName(context.getFluxName() + "-" + context.getId());
        if (!flux.isPresent()) {
            return Optional.empty();
        }

        // Resuming publishes a fresh execution-requested event with a bare request holding only
        // the flux name and no debug context. The original input, tags and debug settings are not
        // sent again.
        eventPublisher.publish(new FluxEngineEvents.ExecutionRequestedEvent(flux.get(), context,
                new FluxExecutionRequest(context.getFluxName())));
        return Optional.of(context);
    }

    @Override
    public List<FluxContext> resume(String name) {
        logger.debug("Resume requested for flux with name={}", name);
        List<FluxContext> contexts = contextService.getAllFluxContextsWithName(name);
        if (contexts != null && ! contexts.isEmpty()) {
            // As with pause by name, every context with this name is returned, whether or not its
            // resume published anything.
            contexts.forEach(context -> resume(context.getId()));
        }
        return contexts;
    }

    @VisibleForTesting
    Map<Flux, FluxContext> getWaiting(FluxEvent event) {
        String eventString = event.getEvent();
        List<FluxContext> contexts = new ArrayList<>();
        // The auto-transition event selects only contexts waiting until a set time, and any other
        // event selects those in the plain waiting query. Both queries filter by the event's tags.
        if ("$fluxAutoTransition".equals(eventString)) {
            contexts.addAll(contextService.getAllWaitingUntilFluxContextsWithTags(event.getTags()));
        } else {
            contexts.addAll(contextService.getAllWaitingFluxContextsWithTags(event.getTags()));
        }
        Map<Flux, FluxContext> waiting = new HashMap<>();
        for (FluxContext context : contexts) {
            // A debug event reaches only debugged contexts, matching the rule in sendEvent by id.
            if (event.isDebug() && !context.isDebugged()) {
                continue;
            }
            // A context without a per-run definition is skipped without any log entry.
            repository.findByName(context.getFluxName() + "-" + context.getId()).ifPresent(flux -> {
                if (isWaitingForEvent(context, flux, eventString)) {
                    waiting.put(flux, context);
                }
            });
        }
        return waiting;
    }

    @VisibleForTesting
    boolean isWaitingForEvent(FluxContext context, Flux flux, String event) {
        // Both waiting statuses count, so sendEvent by id also accepts a context in a timed wait
        // if its current state defines the event.
        if (context.getStatus() != FluxStatus.WAITING && context.getStatus() != FluxStatus.WAITING_UNTIL) {
            return false;
        }
        FluxState currentState = flux.getStateByName(context.getCurrentState());
        return currentState != null && currentState.definesEvent(event);
    }

    @VisibleForTesting
    void applyEvent(FluxEvent fluxEvent, FluxContext context, Flux flux) {
        GloopModel eventInput = fluxEvent.getInput();
        try {
            // Input that fails the state's validation model is only logged, and the event is still
            // applied.
            validateState(flux, context.getCurrentState(), eventInput);
        } catch (Exception e) {
            logger.warn("Invalid inputs for waiting flux: " + flux.getName(), e);
        }
        FluxStateContext currentStateContext = context.getStateContext(context.getCurrentState());
        if (currentStateContext != null) {
            GloopModel stateInput = currentStateContext.getInput();
            // The event name is stored as $fluxEvent before the event input is copied onto the
            // state input.
            GloopUtils.put(stateInput, new GloopString("$fluxEvent", fluxEvent.getEvent()));
            GloopUtils.setExistingValue(stateInput, eventInput);
        }
        // Status and next run are changed and saved before the accepted event is published, so a
        // listener that reloads the context sees them.
        context.setStatus(FluxStatus.PENDING);
        context.setNextRun(0L);
        contextService.updateFluxContext(context);
        eventPublisher.publish(new FluxEngineEvents.ExternalEventAcceptedEvent(flux, context, fluxEvent));
    }

    private void validateState(Flux flux, String stateName, GloopModel input) {
        FluxState state = flux.getStateByName(stateName);
        // Assigning the input to the state's validation model is where invalid input throws; the
        // model itself is thrown away.
        GloopFactory.buildStateValidationModel(flux, state).setValue(input);
    }

    private PostEventState trigger(Flux flux, FluxEvent event) {
        FluxExecutionRequest request = new FluxExecutionRequest.FluxExecutionRequestBuilder(flux.getName())
                .input(event.getInput()).build();
        // Triggered runs go through the full execute path, so they are validated, stored and
        // announced like any other request. An invalid definition throws out of sendEvent.
        long id = execute(request, flux).getId();
        // The flux's declared start state is reported, because the trigger request names none.
        return new PostEventState(id, flux.getStartState());
    }
}
