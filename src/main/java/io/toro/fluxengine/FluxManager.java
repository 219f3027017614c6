package io.toro.fluxengine;

import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.event.FluxEvent;
import io.toro.fluxengine.model.event.FluxEventSummary;
import io.toro.fluxengine.model.event.PostEventState;
import io.toro.fluxengine.service.loader.FluxLoader;

import java.util.List;
import java.util.Optional;

/**
 * The entry-point and custodian of all Fluxion flows.
 */
public interface FluxManager {

	/**
	 * Process for initial execution request.
	 *
	 * @param fluxDef The {@link FluxExecutionRequest} to execute.
	 * @param flux The {@link FluxLoader} used to obtain the flux.
	 * @return the {@link FluxContext} representing the flow.
	 */
	FluxContext execute(FluxExecutionRequest fluxDef, FluxLoader flux);

	/**
	 * Execute the given {@link FluxExecutionRequest}.
	 *
	 * @param fluxDef The {@link FluxExecutionRequest} to execute or schedule.
	 * @param flux The {@link Flux} definition to execute.
	 * @return the {@link FluxContext} representing the flow.
	 */
	FluxContext execute(FluxExecutionRequest fluxDef, Flux flux);

	/**
	 * Accepts an incoming event
	 *
	 * @param change The {@link FluxEvent} to accept
	 * @param fluxLoader The {@link FluxLoader} used to obtain the flux.
	 * @return a {@link FluxEventSummary} representing the status of the action performed.
	 */
	FluxEventSummary sendEvent(FluxEvent change, FluxLoader fluxLoader);

	/**
	 * Sends an event straight to the context with the given ID, with no loader to resolve the
	 * flux, and returns the resulting PostEventState.
	 */
	PostEventState sendEvent(FluxEvent event, long contextId);

	/**
	 * Terminates a running flow.
	 *
	 * @param contextId The {@link FluxContext} ID to terminate.
	 * @return Optional of {@link FluxContext} in its terminated state if
	 * the given contextId identifies a flow managed/owned by Fluxion.
	 */
	Optional<FluxContext> terminate(long contextId);

	/**
	 * Terminates a running flow.
	 *
	 * @param name The name of the flow to terminate.
	 * @return list of terminated {@link FluxContext}.
	 */
	List<FluxContext> terminate(String name);

	/**
	 * Pause execution of a given flow context.
	 *
	 * @param contextId Unique identifier for the flow context that is to be paused.
	 * @return Optional of {@link FluxContext} in its paused state.
	 */
	Optional<FluxContext> pause(long contextId);

	/**
	 * Pause execution of all running flows identified with the given name.
	 *
	 * @param name The name of the flow to pause.
	 * @return list of paused {@link FluxContext}.
	 */
	List<FluxContext> pause(String name);

	/**
	 * Resume execution for given flow context.
	 *
	 * @param contextId Unique identifier for the flow context that is to be resumed.
	 * @return Optional of {@link FluxContext}.
	 */
	Optional<FluxContext> resume(long contextId);

	/**
	 * Resumes all flows matching the given name.
	 *
	 * @param name The name of the flow to resume.
	 * @return list of resumed {@link FluxContext}.
	 */
	List<FluxContext> resume(String name);
}
