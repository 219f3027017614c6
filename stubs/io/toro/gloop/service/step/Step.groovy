/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.service.step

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.service.step.invoke.InvokeCodeStep
import io.toro.gloop.service.step.mapline.MaplineStep

/** A step of a service; in JSON only the fields marked @JsonProperty are written. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = 'type')
@JsonSubTypes([
        @JsonSubTypes.Type(value = InvokeCodeStep, name = 'invokeCode'),
        @JsonSubTypes.Type(value = MaplineStep, name = 'mapline')
])
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE)
abstract class Step {

    @JsonProperty
    String comments

    abstract Step invoke(GloopExecutionContext context) throws Exception
}
