package io.toro.fluxengine;

import io.toro.fluxengine.exception.FluxNotFoundException;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.event.FluxEvent;
import io.toro.fluxengine.model.event.FluxEventSummary;
import io.toro.fluxengine.model.event.PostEventState;
import io.toro.fluxengine.service.loader.FluxLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Flux Manager implementation that takes a list of nested {@link FluxManager} to perform operations with.
 *
 * In the case of {@link #execute(FluxExecutionRequest, FluxLoader)}, each {@link FluxManager} is provided
 * in order to the nested managers until one does not throw a {@link FluxNotFoundException}.
 *
 * In the case of {@link #execute(FluxExecutionRequest, Flux)}, each {@link FluxManager} is provided
 * in order to the nested managers until one returns a non-null {@link FluxContext}.
 *
 * In the case of {@link #sendEvent(FluxEvent, FluxLoader)}, all nested {@link FluxManager} will be invoked
 * and the resulting {@link FluxEventSummary} collects all their triggered and transitioned {@link PostEventState}.
 *
 * In the case of {@link #sendEvent(FluxEvent, long)}, each {@link FluxManager} is provided
 * in order to the nested managers until one does not throw a {@link FluxNotFoundException}.
 *
 * In the case of {@link #terminate(long)}, {@link #pause(long)} and {@link #resume(long)}, each {@link FluxManager}
 * is provided in order to the nested managers until one returns a non empty result.
 *
 * In the case of {@link #terminate(String)}, each {@link FluxManager} is provided in order to the nested managers
 * until one returns a non empty list. In the case of {@link #pause(String)} and {@link #resume(String)}, all nested
 * {@link FluxManager} will be invoked and their results combined.
 */
public final class CompositeFluxManager implements FluxManager {

    /**
     * Held as a supplier, so the manager list is read again on every call. List order decides
     * which manager gets each request first.
     */
    private final Supplier<List<FluxManager>> managers;

    public CompositeFluxManager(Supplier<List<FluxManager>> managers) {
        this.managers = managers;
    }

    @Override
    public FluxContext execute(FluxExecutionRequest request, FluxLoader loader) {
        for (FluxManager manager : managers.get()) {
            try {
                // The first manager that returns wins, even if it returns null. Only
                // FluxNotFoundException moves on to the next manager; any other exception reaches
                // the caller.
                return manager.execute(request, loader);
            } catch (FluxNotFoundException e) {
                // try the next manager
            }
        }
        // Reached only when every manager reported not found, or the list was empty.
        throw new FluxNotFoundException(request.getFluxName());
    }

    @Override
    public FluxContext execute(FluxExecutionRequest request, Flux flux) {
        for (FluxManager manager : managers.get()) {
            // Unlike the loader overload, a null context means the manager declined. Exceptions
            // are not caught here.
            FluxContext context = manager.execute(request, flux);
            if (context != null) {
                return context;
            }
        }
        throw new RuntimeException("No available flux manager to send execution request for flux=" + request.getFluxName());
    }

    @Override
    public FluxEventSummary sendEvent(FluxEvent event, FluxLoader loader) {
        List<PostEventState> transitions = new ArrayList<>();
        List<PostEventState> executions = new ArrayList<>();
        for (FluxManager manager : managers.get()) {
            // Every manager receives the event, so one event can trigger or transition flux in
            // several managers. A null summary from a manager throws NullPointerException here.
            FluxEventSummary fluxEventSummary = manager.sendEvent(event, loader);
            transitions.addAll(fluxEventSummary.getTransitions());
            executions.addAll(fluxEventSummary.getExecutions());
        }
        return new FluxEventSummary(transitions, executions);
    }

    @Override
    public PostEventState sendEvent(FluxEvent event, long id) {
        for (FluxManager manager : managers.get()) {
            try {
                return manager.sendEvent(event, id);
            } catch (FluxNotFoundException e) {
                // try the next manager
            }
        }
        throw new FluxNotFoundException(id);
    }

    @Override
    public Optional<FluxContext> terminate(long id) {
        for (FluxManager manager : managers.get()) {
            Optional<FluxContext> terminated = manager.terminate(id);
            // The first present result stops the loop, so at most one manager handles the id.
            if (terminated.isPresent()) {
                return terminated;
            }
        }
        return Optional.empty();
    }

    @Override
    public List<FluxContext> terminate(String name) {
        for (FluxManager manager : managers.get()) {
            List<FluxContext> terminated = manager.terminate(name);
            // Stops at the first non-empty list, so later managers holding contexts of the same
            // name are not asked to terminate them.
            if (!terminated.isEmpty()) {
                return terminated;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Optional<FluxContext> pause(long id) {
        for (FluxManager manager : managers.get()) {
            Optional<FluxContext> terminated = manager.pause(id);
            if (terminated.isPresent()) {
                return terminated;
            }
        }
        return Optional.empty();
    }

    @Override
    public List<FluxContext> pause(String name) {
        List<FluxContext> terminated = new ArrayList<>();
        for (FluxManager manager : managers.get()) {
            // Every manager is asked to pause, and the results are concatenated without removing
            // duplicates. resume(String) below does the same.
            terminated.addAll(manager.pause(name));
        }
        return terminated;
    }

    @Override
    public Optional<FluxContext> resume(long id) {
        for (FluxManager manager : managers.get()) {
            Optional<FluxContext> resumed = manager.resume(id);
            if (resumed.isPresent()) {
                return resumed;
            }
        }
        return Optional.empty();
    }

    @Override
    public List<FluxContext> resume(String name) {
        List<FluxContext> resumed = new ArrayList<>();
        for (FluxManager manager : managers.get()) {
            resumed.addAll(manager.resume(name));
        }
        return resumed;
    }
}
