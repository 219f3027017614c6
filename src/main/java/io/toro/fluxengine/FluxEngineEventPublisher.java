package io.toro.fluxengine;

/**
 * Defines an interface to publish {@link FluxEngineEvent}(s).
 */
public interface FluxEngineEventPublisher {

	/**
	 * Publishes the event to all registered listeners.
	 *
	 * @param event event instance to publish
	 */
	void publish(FluxEngineEvent event);

	/**
	 * Register the given listener to receive event notifications.
	 *
	 * @param listener listener to register
	 */
	void register(FluxEngineEventListener listener);

	/**
	 * Unregister the given listener so it no longer receives event
	 * notifications.
	 *
	 * @param listener listener to unregister
	 */
	void unregister(FluxEngineEventListener listener);
}
