/*
 * Moves a flux context across one state transition. process records the transition on the context,
 * may hold it for the debugger, and publishes a before-event. It then checks the event and the
 * target state and calls execute to run the transition's lines between two GloopModels. On success
 * it moves the context to the target state and publishes an after-event. When a debug context
 * exists, it is kept in step with the flux context before and after the move. The "$fluxTerminate"
 * event clears the state and transition right after the before-event and skips everything else.
 */
package io.toro.fluxengine;

import com.google.common.base.Strings;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.debugger.FluxDebugger;
import io.toro.fluxengine.debugger.FluxExecutionEntry;
import io.toro.fluxengine.debugger.FluxStackTraceElement;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.debugger.FluxTransitionContext;
import io.toro.fluxengine.exception.runtime.UndefinedEventException;
import io.toro.fluxengine.exception.runtime.UndefinedStateException;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxState;
import io.toro.fluxengine.model.FluxStateTransition;
import io.toro.fluxengine.util.GloopFactory;
import io.toro.fluxengine.util.WaitUtils;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultFluxTransitionProcessor implements FluxTransitionProcessor {

	private final static Logger logger = LoggerFactory.getLogger(DefaultFluxTransitionProcessor.class);

	private final FluxDebugger debugger;
	/**
	 * Starts as the no-op publisher, so process can publish even when no publisher was set;
	 * setEventPublisher rejects null, so this field is never null.
	 */
	private FluxEngineEventPublisher eventPublisher;

	public DefaultFluxTransitionProcessor(final FluxDebugger debugger) {
		this.debugger = debugger;
		this.eventPublisher = NoOpFluxEngineEventPublisher.getInstance();
	}

	public void setEventPublisher(final FluxEngineEventPublisher eventPublisher) {
		this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
	}

	@Override
	public void process(final FluxStateTransition transition,
						final FluxTransitionContext transitionContext,
						final String fluxEvent) {
		final Flux flux = transition.getState().getFlux();
		final FluxStateContext stateContext = transitionContext.getFluxStateContext();
		final FluxContext fluxContext = stateContext.getFluxContext();
		final String currentState = stateContext.getName();
		final FluxState state = flux.getStateByName(currentState);
		final String transitionEvent = transition.getEvent();
		// Set before the debugger hold so the pending transition is visible on the context; it is
		// cleared again on terminate or after the move.
		fluxContext.setCurrentTransition(transitionEvent); // set the current transition

		final String nextState = transition.getTo();
		final FluxDebugContext debugContext = debugger.getFluxContext(fluxContext.getId());
		if (debugContext != null) {
			// For an automatic transition the debugger sees the "$fluxAutoTransition" marker
			// rather than the transition's own event name.
			final String currentTransition = Objects.equals(fluxEvent, "$fluxAutoTransition") ? "$fluxAutoTransition" : transitionEvent;
			debugContext.setCurrentTransition(currentTransition); // set the current transition in the debug context
			// Gives the debugger the variables with nextState as the target before the hold
			// begins.
			debugContext.setVariableContext(fluxContext, nextState);

			final FluxExecutionEntry entry = new FluxExecutionEntry(flux, fluxContext);
			// Polls every 100 ms while the debugger holds this transition. An interrupt returns at
			// once, with the thread's interrupt flag set again: no event is published and nothing
			// runs.
			while (debugger.intercept(transitionContext, entry)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
					logger.debug("Debugger interceptor interrupted");
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		final String fluxName = fluxContext.getFluxName();
		final long id = fluxContext.getId();
		final FluxEngineEvents.TransitionExecutionEvent executionEvent = new FluxEngineEvents.TransitionExecutionEvent(flux, fluxContext, transition);
		// Published before the terminate check, so listeners get this event even for
		// "$fluxTerminate".
		eventPublisher.publish(executionEvent);

		logger.debug("Processing transition event={} state={} flux={}-{}", fluxEvent, currentState, fluxName, id);

		// Terminate returns before any line runs and before TransitionExecutedEvent, and it leaves
		// nextRun and status as they were.
		if (Objects.equals(fluxEvent, "$fluxTerminate")) {
			// Terminate
			fluxContext.setCurrentState(null);
			fluxContext.setCurrentTransition(null);
			return;
		}

		// An automatic transition skips this check. Any other event that the current state does
		// not define throws before any line runs.
		if (state.doesNotDefineEvent(fluxEvent) &&
				!Objects.equals(fluxEvent, "$fluxAutoTransition")) {
			throw new UndefinedEventException(fluxEvent, currentState, new FluxExecutionEntry(flux, fluxContext));
		}

		// Checked before the models are built, so getStateContext(nextState) is only reached for a
		// state the flux defines.
		if (flux.doesNotDefineState(nextState)) {
			throw new UndefinedStateException(nextState, new FluxExecutionEntry(flux, fluxContext));
		}

		final GloopModel inputModel = GloopFactory.buildTransitionInputModel(fluxContext, stateContext);
		// The input model comes from the current state's context and the output model from the
		// target state's context.
		final GloopModel outputModel = GloopFactory.buildTransitionOutputModel(fluxContext, fluxContext.getStateContext(nextState));

		// Run the input and output model through the state's input/output schema
		execute(fluxEvent, transition, transitionContext, inputModel, outputModel);

		// With no wait, nextRun is 0 and status is untouched. With a wait expression, nextRun is
		// computed from the input model and status becomes WAITING_UNTIL.
		if (Strings.isNullOrEmpty(transition.getWait())) {
			fluxContext.setNextRun(0);
		} else {
			final long waitTime = WaitUtils.computeForWait(inputModel, transition.getWait());
			fluxContext.setNextRun(waitTime);
			fluxContext.setStatus(FluxStatus.WAITING_UNTIL);
		}
		// Move to next state
		fluxContext.setCurrentState(nextState);
		fluxContext.setCurrentTransition(null);

		if (debugContext != null) {
			// Mirrors the move into the debug context so the debugger shows the new state and no
			// pending transition.
			debugContext.setVariableContext(fluxContext, nextState);
			debugContext.setCurrentState(nextState);
			debugContext.setCurrentTransition(null);
		}

		final FluxEngineEvents.TransitionExecutedEvent postExecutionEvent = new FluxEngineEvents.TransitionExecutedEvent(flux, fluxContext, transition);
		// Published only on the success path, after the state has moved.
		eventPublisher.publish(postExecutionEvent);
	}

	/**
	 * Package-private. The input model is set on a validation model built for the current state,
	 * then the lines run in list order, then the output model is set on one built for the target
	 * state. A throw at any step stops the later steps.
	 */
	void execute(final String fluxEvent,
				 final FluxStateTransition transition,
				 final FluxTransitionContext transitionContext,
				 final GloopModel inputModel,
				 final GloopModel outputModel) {
		final FluxStateContext stateContext = transitionContext.getFluxStateContext();
		final FluxContext fluxContext = stateContext.getFluxContext();
		final Flux flux = transition.getState().getFlux();
		final FluxState state = flux.getStateByName(stateContext.getName());
		final String nextState = transition.getTo();

		final GloopExecutionContext executionContext = new GloopExecutionContext();
		try {
			final GloopModel inputValidationModel = GloopFactory.buildTransitionInputValidationModel(flux, state);
			inputValidationModel.setValue(inputModel);

			// Execute all lines
			transition.getLines().forEach(line -> line.invoke(executionContext, inputModel, outputModel));

			final GloopModel outputValidationModel = GloopFactory.buildTransitionOutputValidationModel(flux, flux.getStateByName(nextState));
			outputValidationModel.setValue(outputModel);

		} finally {
			// The execution context is closed before the history entry is pushed, whether or not a
			// line threw.
			executionContext.close();
			// Records the flux name, the current state's name and index, and the event. Because it
			// is pushed in finally, failed runs are recorded too.
			final FluxStackTraceElement stackTraceElement = new FluxStackTraceElement(
					fluxContext.getFluxName(),
					state.getName(),
					fluxEvent,
					flux.getStateIndex(state.getName()));
			fluxContext.getExecutionHistory().push(stackTraceElement);
		}
	}
}
