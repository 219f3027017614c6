/*
 * A single shared event publisher whose publish, register and unregister calls all do nothing, so
 * events are dropped and no listener is ever kept.
 */
package io.toro.fluxengine;

public final class NoOpFluxEngineEventPublisher implements FluxEngineEventPublisher {

    private static final NoOpFluxEngineEventPublisher INSTANCE = new NoOpFluxEngineEventPublisher();

    public static NoOpFluxEngineEventPublisher getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain the publisher.
     */
    private NoOpFluxEngineEventPublisher() {

    }

    @Override
    public void publish(FluxEngineEvent event) {
        // no-op
    }

    @Override
    public void register(FluxEngineEventListener eventListener) {

    }

    @Override
    public void unregister(FluxEngineEventListener eventListener) {

    }
}
