/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.object.converter

interface GloopObjectConverter {
    boolean supports(Class from, Class to)

    def convertTo(Object from, Class to)
}
