package io.toro.fluxengine.model.event

import groovy.transform.ToString

import io.toro.gloop.object.property.GloopModel

/**
 * An event sent to waiting flux contexts, found by id or by tags, with its input values.
 */
@ToString
class FluxEvent {
    String event
    Set<String> tags
    GloopModel input = new GloopModel('input')
}
