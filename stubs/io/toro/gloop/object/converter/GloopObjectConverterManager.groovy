/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.object.converter

import java.util.concurrent.CopyOnWriteArrayList

class GloopObjectConverterManager {

    private static final List<GloopObjectConverter> converters = new CopyOnWriteArrayList<>()

    static void registerConverter(GloopObjectConverter converter) {
        converters << converter
    }

    /** Hands the object to the first registered converter that supports it; null when none does. */
    static def convert(Object from, Class to) {
        converters.find { it.supports(from.getClass(), to) }?.convertTo(from, to)
    }
}
