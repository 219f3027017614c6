package io.toro.fluxengine.util

import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.object.property.GloopObject

class GloopUtils {

    /**
     * Puts the property into the model, replacing one of the same name.
     */
    static void put(GloopModel model, GloopObject property) {
        model.addChild(property)
    }

    /**
     * Replaces each ${name} in the text by the model's value of that name.
     */
    static String interpolate(GloopModel model, String text) {
        text?.replaceAll(/\$\{([^}]+)}/) { all, String name -> String.valueOf(model.get(name.trim())) }
    }
}
