/*
 * Holds one debugged context's position, stepping state and breakpoints, plus a model of the
 * current state's values.
 */
package io.toro.fluxengine.debugger

import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.util.GloopFactory
import io.toro.gloop.object.property.GloopModel

/**
 * What the debugger keeps for one debugged flux context.
 */
class FluxDebugContext {
    final long id
    String currentState
    String currentTransition
    StepType currentStep
    DebugStatus debugStatus
    boolean skipNextBreakpoint
    /**
     * Breakpoints are names kept in a set, so duplicates collapse.
     */
    Set<String> breakpoints = new HashSet<>()
    List<StepType> stepHistory = []
    GloopModel variableContext

    FluxDebugContext(long id) {
        this.id = id
    }

    void setVariableContext(FluxContext context, String stateName) {
        // A null or empty state name, or a state the context lacks, clears the model instead of
        // failing.
        FluxStateContext stateContext = stateName ? context.getStateContext(stateName) : null
        variableContext = stateContext ? GloopFactory.buildStateContentModel(context, stateContext) : null
    }
}
