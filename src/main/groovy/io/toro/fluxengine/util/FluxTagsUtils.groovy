package io.toro.fluxengine.util

import io.toro.gloop.object.property.GloopModel

class FluxTagsUtils {

    static Set<String> removeBlanksAndTrimSpaces(Collection<String> tags) {
        tags.findAll { it?.trim() }.collect { it.trim() } as Set<String>
    }

    /**
     * Resolves each ${name} in the tags from the input.
     */
    static List<String> evaluate(GloopModel input, List<String> tags) {
        tags.collect { GloopUtils.interpolate(input, it) }
    }
}
