package io.toro.fluxengine;

/**
 * Handles incoming events.
 */
public interface FluxEngineEventListener {

	/**
	 * Handle the incoming {@link FluxEngineEvent}.
	 *
	 * @param event event instance
	 */
	void onEvent(FluxEngineEvent event);
}
