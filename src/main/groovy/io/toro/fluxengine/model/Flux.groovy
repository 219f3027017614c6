package io.toro.fluxengine.model

import io.toro.gloop.object.property.GloopModel

/**
 * A flux definition: its states, the input and output it declares, the tags its contexts get and
 * the events that start it.
 */
class Flux {
    String name
    String comment
    String startState
    GloopModel input = new GloopModel('input')
    GloopModel output = new GloopModel('output')
    List<FluxState> states = []
    List<String> tags = []
    List<String> triggers = []

    FluxState getStateByName(String stateName) {
        states.find { it.name == stateName }
    }

    int getStateIndex(String stateName) {
        states.findIndexOf { it.name == stateName }
    }

    boolean doesNotDefineState(String stateName) {
        !getStateByName(stateName)
    }
}
