/*
 * Delivers each published engine event to the registered listeners in registration order. A
 * listener registered twice receives each event twice, and unregister removes one occurrence.
 */
package io.toro.fluxengine;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFluxEngineEventPublisher implements FluxEngineEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(DefaultFluxEngineEventPublisher.class);
    private final List<FluxEngineEventListener> eventListeners = new ArrayList<>();

    @Override
    public void publish(FluxEngineEvent event) {
        for (FluxEngineEventListener listener : eventListeners) {
            try {
                // Any listener failure, even an Error, is logged and swallowed, so the listeners
                // after it still receive the event.
                listener.onEvent(event);
            } catch (Throwable e) {
                logger.warn("Failed to receive flux engine event " + event + " for listener " + listener, e);
            }
        }
    }

    @Override
    public void register(FluxEngineEventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void unregister(FluxEngineEventListener listener) {
        eventListeners.remove(listener);
    }
}
