/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.service.step.invoke

import com.fasterxml.jackson.annotation.JsonProperty

import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.exception.GloopException
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.step.Step
import io.toro.gloop.service.step.invoke.util.InvokeCodeUtils

import java.lang.reflect.Method
import java.lang.reflect.Modifier

import org.codehaus.groovy.runtime.InvokerHelper

/**
 * Calls a static method of a class found through InvokeCodeUtils, with arguments read from the
 * context model by parameter name (a model passed as a Map), and stores the result in the model under 'output' when set.
 */
class InvokeCodeStep extends Step {

    @JsonProperty
    String className
    @JsonProperty
    String methodName
    @JsonProperty
    String output

    @Override
    Step invoke(GloopExecutionContext context) throws Exception {
        Method method = InvokeCodeUtils.loadClass(className).methods.find {
            it.name == methodName && Modifier.isStatic(it.modifiers)
        }
        if (!method) {
            throw new GloopException("No static method $methodName in $className")
        }
        Object[] arguments = method.parameters.collect {
            def value = context.currentVariableContext.get(it.name)
            value instanceof GloopModel && Map.isAssignableFrom(it.type) ? ((GloopModel) value).toMap() : value
        }
        Object result = InvokerHelper.invokeStaticMethod(method.declaringClass, methodName, arguments)
        if (output) {
            context.currentVariableContext.put(output, result)
        }
        this
    }
}
