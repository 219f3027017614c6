/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.object.property

class GloopObject {
    String name
    Object value

    GloopObject(String name, Object value) {
        this.name = name
        this.value = value
    }

    @Override
    String toString() {
        "$name=$value"
    }
}
