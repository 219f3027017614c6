/*
 * When the bean is initialized, it adds this class's resource root to the InvokeCodeUtils paths
 * once, and sets this class's loader as the parent class loader.
 */
package io.toro.fluxengine.gloop

import io.toro.gloop.service.step.invoke.util.InvokeCodeUtils

import org.springframework.beans.factory.InitializingBean

class InvokeFluxStepRegister implements InitializingBean {

    @Override
    void afterPropertiesSet() throws Exception {
        String path = InvokeFluxStep.getResource("/")?.getPath()
        if (path && !InvokeCodeUtils.getPaths().contains(path)) {
            InvokeCodeUtils.addPath(path)
            InvokeCodeUtils.setParentClassLoader(InvokeFluxStepRegister.getClassLoader())
        }
    }
}
