/*
 * Turns FluxStackTraceElement objects, including subclasses, into GloopModel objects: supports()
 * accepts a pair only when the target can hold a GloopModel and the source is a listed class, and
 * convertTo() then builds the model.
 */
package io.toro.fluxengine.gloop

import io.toro.fluxengine.debugger.FluxStackTraceElement
import io.toro.gloop.object.property.GloopModel

class DefaultFluxGloopConverter implements FluxGloopConverter {

    protected List<Class> supportedClasses = [
            FluxStackTraceElement
    ]

    @Override
    boolean supports(Class from, Class to) {
        // Rejects targets a GloopModel cannot be assigned to, for example String.
        if (!to.isAssignableFrom(GloopModel))
            return false
        for (Class supportedClass : supportedClasses) {
            if (supportedClass.isAssignableFrom(from))
                return true
        }
        return false
    }

    @Override
    def convertTo(Object from, Class to) {
        if (from instanceof FluxStackTraceElement) {
            return convertFluxStackTraceElement(from)
        }
        // Any other source yields null.
        return null
    }

    // Copies the element's properties into a model that then allows no extra properties
    protected GloopModel convertFluxStackTraceElement(FluxStackTraceElement stackTraceElement) {
        GloopModel model = new GloopModel('fluxStackTraceElement', true)
        stackTraceElement.properties.each { k, v ->
            try {
                // Skips the class entry that Groovy's properties map adds.
                if (k != 'class')
                    model.put('' + k, v)
            } catch (MissingPropertyException ignored) {}
        }
        model.setAllowExtraProperties(false)
        return model
    }
}
