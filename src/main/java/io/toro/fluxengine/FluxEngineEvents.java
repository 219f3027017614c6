/*
 * Groups the concrete engine events. Each is a FluxEngineEvent with a flux and a context, and some
 * add one payload: a request, an error, an external event, a transition or a state name. All
 * constructors except StateExecutedEvent's are package-private, so only this package creates most
 * of them. DefaultFluxTransitionProcessor publishes the two transition events around a transition.
 * EventListeningFluxRepository reacts to ExecutionEvent and TerminationEvent.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.FluxStateTransition;
import io.toro.fluxengine.model.event.FluxEvent;

import java.util.Optional;

public abstract class FluxEngineEvents {

	/**
	 * Event indicating a {@link FluxExecutionRequest} has been
	 * scheduled and will begin execution.
	 */
	public static class ExecutionEvent extends FluxEngineEvent {

		/**
		 * Fixed at construction and read through isInitial.
		 */
		private final boolean initial;

		ExecutionEvent(Flux flux, FluxContext context, boolean initial) {
			super(flux, context);
			this.initial = initial;
		}

		/**
		 * @return true if this is the first run of the given Flux
		 * context and false otherwise.
		 */
		public boolean isInitial() {
			return initial;
		}
	}

	public static class ExecutionEndedEvent extends FluxEngineEvent {
		ExecutionEndedEvent(Flux flux, FluxContext context) {
			super(flux, context);
		}
	}

	public static class ExecutionRequestedEvent extends FluxEngineEvent {

		private final FluxExecutionRequest request;
		/**
		 * Not final and set only by the four-argument constructor; getDebugContext turns a null
		 * into an empty Optional.
		 */
		private FluxDebugContext debugContext;

		/**
		 * Leaves debugContext null, so getDebugContext returns empty.
		 */
		ExecutionRequestedEvent(Flux flux, FluxContext context, FluxExecutionRequest request) {
			super(flux, context);
			this.request = request;
		}

		ExecutionRequestedEvent(Flux flux, FluxContext context, FluxExecutionRequest request, FluxDebugContext debugContext) {
			super(flux, context);
			this.request = request;
			this.debugContext = debugContext;
		}

		public FluxExecutionRequest getRequest() {
			return request;
		}

		public Optional<FluxDebugContext> getDebugContext() {
			return Optional.ofNullable(debugContext);
		}
	}

	public static class TerminationRequestedEvent extends FluxEngineEvent {

		TerminationRequestedEvent(Flux flux, FluxContext context) {
			super(flux, context);
		}
	}

	public static class TerminationEvent extends FluxEngineEvent {

		TerminationEvent(Flux flux, FluxContext context) {
			super(flux, context);
		}
	}

	public static class PauseRequestedEvent extends FluxEngineEvent {

		PauseRequestedEvent(Flux flux, FluxContext context) {
			super(flux, context);
		}
	}

	public static class ErrorEvent extends FluxEngineEvent {

		/**
		 * The failure passed at construction, returned as is.
		 */
		private final Throwable error;

		ErrorEvent(Flux flux, FluxContext context, Throwable error) {
			super(flux, context);
			this.error = error;
		}

		public Throwable getError() {
			return error;
		}
	}

	public static class ExternalEventAcceptedEvent extends FluxEngineEvent {

		private final FluxEvent event;

		ExternalEventAcceptedEvent(Flux flux, FluxContext context, FluxEvent event) {
			super(flux, context);
			this.event = event;
		}

		public FluxEvent getEvent() {
			return event;
		}
	}

	public static class TransitionExecutionEvent extends FluxEngineEvent {
		/**
		 * Published before the transition's lines run, even for "$fluxTerminate".
		 */
		private final FluxStateTransition transition;

		TransitionExecutionEvent(Flux flux, FluxContext context, FluxStateTransition transition) {
			super(flux, context);
			this.transition = transition;
		}

		public FluxStateTransition getTransition() {
			return transition;
		}
	}

	public static class TransitionExecutedEvent extends FluxEngineEvent {
		/**
		 * Published only after the context has moved to the target state.
		 */
		private final FluxStateTransition transition;

		TransitionExecutedEvent(Flux flux, FluxContext context, FluxStateTransition transition) {
			super(flux, context);
			this.transition = transition;
		}

		public FluxStateTransition getTransition() {
			return transition;
		}
	}

	public static class StateExecutionEvent extends FluxEngineEvent {
		private final String stateName;

		StateExecutionEvent(Flux flux, FluxContext context, String stateName) {
			super(flux, context);
			this.stateName = stateName;
		}

		public String getStateName() {
			return stateName;
		}
	}

	public static class StateExecutedEvent extends FluxEngineEvent {
		private final String stateName;

		/**
		 * Unlike the other constructors here, this one is public, so code outside the package can
		 * create this event.
		 */
		public StateExecutedEvent(Flux flux, FluxContext context, String stateName) {
			super(flux, context);
			this.stateName = stateName;
		}

		public String getStateName() {
			return stateName;
		}
	}
}
