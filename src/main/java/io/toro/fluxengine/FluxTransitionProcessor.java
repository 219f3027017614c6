/*
 * Declares one callback that handles a state transition, given its transition context and a flux
 * name.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.debugger.FluxTransitionContext;
import io.toro.fluxengine.model.FluxStateTransition;

public interface FluxTransitionProcessor {

    void process(FluxStateTransition transition, FluxTransitionContext fluxTransitionContext, String fluxName);
}
