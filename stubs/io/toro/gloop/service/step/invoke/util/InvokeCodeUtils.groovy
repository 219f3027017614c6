/*
 * Stand-in for the outside io.toro.gloop library, which no registry serves: only the members this
 * project calls, doing the real work in the plainest way.
 */
package io.toro.gloop.service.step.invoke.util

/** The paths and parent class loader that code steps load their classes from. */
class InvokeCodeUtils {

    private static final List<String> paths = []
    private static ClassLoader parentClassLoader = InvokeCodeUtils.classLoader

    static List<String> getPaths() {
        paths
    }

    static void addPath(String path) {
        paths << path
    }

    static void setParentClassLoader(ClassLoader classLoader) {
        parentClassLoader = classLoader
    }

    static Class loadClass(String className) {
        GroovyClassLoader loader = new GroovyClassLoader(parentClassLoader)
        paths.each { loader.addClasspath(it) }
        loader.loadClass(className)
    }
}
