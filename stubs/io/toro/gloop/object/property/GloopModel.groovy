/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.object.property

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import io.toro.gloop.exception.GloopValidationException

/**
 * Named values. get(name) answers a value, get(name + '$Gloop') the property holding it. In JSON a
 * model is a plain object of its values.
 */
class GloopModel extends GloopObject {

    boolean allowExtraProperties = true
    List<GloopObject> gloopProperties = []

    GloopModel(String name) {
        super(name, null)
    }

    GloopModel(String name, boolean allowExtraProperties) {
        this(name)
        this.allowExtraProperties = allowExtraProperties
    }

    def get(String name) {
        if (name.endsWith('$Gloop')) {
            return gloopProperties.find { it.name == name - '$Gloop' }
        }
        gloopProperties.find { it.name == name }?.value
    }

    void addChild(GloopObject child) {
        gloopProperties.removeAll { it.name == child.name }
        gloopProperties << child
    }

    /** Adds copies of the children, so that a context's values stay apart from its definition's. */
    void addChildren(Collection<? extends GloopObject> children) {
        children.each { addChild(wrap(it.name, plain(it.value))) }
    }

    void put(String name, Object value) {
        GloopObject property = get(name + '$Gloop')
        if (property) {
            property.value = value
        } else {
            addChild(wrap(name, value))
        }
    }

    @Override
    Object getValue() {
        this
    }

    /** Takes the values of another model or map; a name this model lacks fails unless extra properties are allowed. */
    @Override
    void setValue(Object value) {
        GloopModel source = value instanceof Map ? fromMap((Map) value) : (GloopModel) value
        source?.gloopProperties?.each {
            if (get(it.name + '$Gloop') == null && !allowExtraProperties) {
                throw new GloopValidationException("Property '${it.name}' is not allowed in '$name'")
            }
            put(it.name, it.value)
        }
    }

    @JsonValue
    Map<String, Object> toMap() {
        gloopProperties.collectEntries { [ it.name, plain(it.value) ] }
    }

    @JsonCreator
    static GloopModel fromMap(Map<String, Object> map) {
        GloopModel model = new GloopModel('model')
        map?.each { k, v -> model.addChild(wrap(k, v)) }
        model
    }

    private static GloopObject wrap(String name, Object value) {
        if (value instanceof GloopObject) {
            GloopObject object = (GloopObject) value
            object.name = name
            return object
        }
        if (value instanceof Map) {
            GloopModel model = fromMap((Map) value)
            model.name = name
            return model
        }
        value instanceof String ? new GloopString(name, value) : new GloopObject(name, value)
    }

    private static Object plain(Object value) {
        if (value instanceof GloopModel) return ((GloopModel) value).toMap()
        if (value instanceof Collection) return value.collect { plain(it) }
        value
    }
}
