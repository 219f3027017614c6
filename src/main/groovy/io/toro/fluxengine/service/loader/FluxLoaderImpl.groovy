/*
 * Finds flux definitions by namespace through a URLClassLoader built from a set of registered
 * directory URLs, and parses them with FluxMapper. It also fixes the definition each submitted
 * context started with. A cache keyed by flux name plus the file's last-modified time holds a
 * definition and the ids of the contexts using it, and an id index points contexts back to their
 * key. Both maps are guarded by one read-write lock. Each cache entry is mirrored to two files
 * under dumpPath, so afterPropertiesSet can reload them at startup. submitFluxContext grows
 * entries, and removeFluxContext shrinks them and deletes their files once no context remains.
 */
package io.toro.fluxengine.service.loader

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonMappingException
import com.google.common.collect.ImmutableSet

import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.exception.InvalidFluxDefinitionException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.serde.FluxMapper

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.locks.ReentrantReadWriteLock

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired

@CompileStatic
class FluxLoaderImpl implements FluxLoader, InitializingBean {

    /**
     * Entries are stored with a trailing separator, so one directory added with or without it
     * counts once; every real change rebuilds the loader.
     */
    private Set<URL> paths = new HashSet<>()

    private URLClassLoader loader

    private FluxMapper mapper

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock()
    /**
     * Every id in contextIdKeyIndex maps to a key whose cached value lists that id; submit and
     * remove update both maps under the write lock to keep this true.
     */
    private Map<FluxCacheKey, FluxCacheValue> cache = new HashMap<>()
    private Map<Long, FluxCacheKey> contextIdKeyIndex = new HashMap<>()

    Path dumpPath

    private final Logger logger = LoggerFactory.getLogger(this.getClass())

    @Autowired
    FluxLoaderImpl(FluxMapper mapper) {
        this.mapper = mapper
        // Builds an empty loader so lookups work, and find nothing, before any path is added.
        buildClassLoader()
    }

    /**
     * Loads previously dumped flux definitions and their context ids from the dump path into the cache.
     * Files ending in 'contexts' are skipped; each remaining definition file is read together with its
     * matching context ids file.
     */
    @Override
    void afterPropertiesSet() throws Exception {
        // dumpPath is only assigned from outside, so it must be set before this callback runs.
        File file = dumpPath.toFile()
        if (!file.exists()) {
            return
        }
        // Dump files are named "<fluxName>.<lastModified>" and
        // "<fluxName>.<lastModified>.contexts"; this filter leaves only definition files, and each
        // one locates its companion.
        file.listFiles()
                .findAll { !it.getName().endsWith('contexts') }
                .each loadFileToCache
    }

    /**
     * Splits at the last dot, so "a.b.Flow.1234" gives fluxName "a.b.Flow" and lastModified 1234;
     * both files are parsed before the write lock is taken.
     */
    private Closure<FluxCacheValue> loadFileToCache = { File file ->
        String fluxName = file.getName().substring(0, file.getName().lastIndexOf('.'))
        long lastModified = Long.valueOf(file.getName().substring(file.getName().lastIndexOf('.') + 1, file.getName().size()))
        File definitionFile = tempFileForDefinition(fluxName, lastModified)
        Flux definition = mapper.readValue(definitionFile, Flux)
        File contextIdsFile = tempFileForContexts(fluxName, lastModified)
        Set<Long> contextIds = mapper.readValue(contextIdsFile, new TypeReference<Set<Long>>(){})
        FluxCacheKey key = new FluxCacheKey(fluxName, lastModified)
        FluxCacheValue value = new FluxCacheValue(definition, contextIds)
        lock.writeLock().lock()
        try {
            contextIds.each { contextIdKeyIndex.put(it, key) }
            cache.put(key, value)
        } finally {
            lock.writeLock().unlock()
        }
    }

    @Override
    void addPath(URL path) {
        if (path == null) {
            return
        }

        Path f = Paths.get(path.toURI())
        // Only existing paths are accepted; Paths.get(URI) needs a file URL. Set.add returns false
        // for a duplicate, so the loader is not rebuilt then.
        if (Files.exists(f) && paths.add(appendFileSeparator(path))) {
            buildClassLoader()
        }
    }

    @Override
    void removePath(URL path) {
        // Applies the same normalization as addPath so the stored form matches.
        if (paths.remove(appendFileSeparator(path))) {
            buildClassLoader()
        }
    }

    @Override
    Set<URL> getPaths() {
        // Returns a copy, so callers cannot change the registered paths.
        return ImmutableSet.copyOf(paths)
    }

    @Override
    ClassLoader getClassLoader() {
        return loader
    }

    @Deprecated
    @Override
    File getFluxFile(String namespace) throws FluxNotFoundException {
        // Namespace "a.b.Flow" becomes the resource name "a/b/Flow.flux" and is searched across
        // the registered paths.
        String resourcePath = namespace.replace('.', '/') + '.flux'
        URL fluxUrl = Optional.ofNullable(loader.getResource(resourcePath)).orElseThrow { new FluxNotFoundException(namespace) }
        return new File(fluxUrl.toURI())
    }

    @Override
    Path getFluxPath(String namespace) throws FluxNotFoundException {
        String resourcePath = namespace.replace('.', '/') + '.flux'
        URL fluxUrl = Optional.ofNullable(loader.getResource(resourcePath)).orElseThrow { new FluxNotFoundException(namespace) }
        Paths.get(fluxUrl.toURI())
    }

    @Override
    Flux getFlux(String namespace) throws FluxNotFoundException, InvalidFluxDefinitionException {
        try {
            // The name is always set to the namespace, whatever the file holds; only mapping
            // errors are wrapped, and other I/O errors pass through.
            Flux flux = mapper.readValue(getFluxPath(namespace).toUri().toURL(), Flux)
            flux.name = namespace
            flux
        } catch(JsonMappingException e) {
            throw new InvalidFluxDefinitionException(namespace, e)
        }
    }

    @Override
    Flux getFlux(FluxContext context) throws FluxNotFoundException, InvalidFluxDefinitionException {
        lock.readLock().lock()
        try {
            // A submitted context gets the cached definition from its submit time, even if the
            // file has changed since; other contexts resolve by fluxName.
            return Optional.ofNullable(contextIdKeyIndex.get(context.id))
                    .map { key -> cache.get(key).flux }
                    .orElseGet { getFlux(context.fluxName) }
        } finally {
            lock.readLock().unlock()
        }
    }

    @Override
    Flux getFlux(InputStream inputStream) throws InvalidFluxDefinitionException {
        try {
            mapper.readValue(inputStream, Flux)
        } catch(JsonMappingException e) {
            throw new InvalidFluxDefinitionException(e)
        }
    }

    @Override
    Flux getFlux(File file) throws InvalidFluxDefinitionException {
        try {
            mapper.readValue(file, Flux)
        } catch(JsonMappingException e) {
            throw new InvalidFluxDefinitionException(e)
        }
    }

    @Override
    void submitFluxContext(FluxContext context) throws InvalidFluxDefinitionException, FluxNotFoundException {
        lock.writeLock().lock()
        try {
            // The key includes the file's modification time, so after an edit new contexts get a
            // new entry while earlier ones keep the old definition.
            long lastModified = Files.getLastModifiedTime(getFluxPath(context.fluxName)).toMillis()
            FluxCacheKey key = new FluxCacheKey(context.fluxName, lastModified)
            // For a known version only the id set grows and only the contexts file is rewritten; a
            // new version is parsed and both files are written.
            if (cache.containsKey(key)) {
                Set<Long> contextIds = cache.get(key).getContextIds()
                contextIds.add(context.id)
                writeContextIdsFile(key, contextIds)
            } else {
                FluxCacheValue value = new FluxCacheValue(getFlux(context.fluxName), new HashSet<>(Arrays.asList(context.id)))
                cache.put(key, value)
                writeToDisk(key, value)
            }
            // Runs on both branches, so the id always points at the key used in this call.
            contextIdKeyIndex.put(context.id, key)
        } finally {
            lock.writeLock().unlock()
        }
    }

    private void writeToDisk(FluxCacheKey key, FluxCacheValue value) {
        writeFile(tempFileForDefinition(key.fluxName, key.lastModified), value.flux)
        writeContextIdsFile(key, value.getContextIds())
    }

    @PackageScope
    File tempFileForContexts(String fluxName, long lastModified) {
        // For flux "a.b.Flow" at time 1234 this is "a.b.Flow.1234.contexts", beside the definition
        // file "a.b.Flow.1234".
        dumpPath.resolve("${ fluxName }.${ lastModified }.contexts").toFile()
    }

    @PackageScope
    File tempFileForDefinition(String fluxName, long lastModified) {
        dumpPath.resolve("${ fluxName }.${ lastModified }").toFile()
    }

    private void writeFile(File file, Object contents) {
        // Creates missing parent directories on first write; FileOutputStream then replaces any
        // earlier contents.
        if (!file.exists()) {
            file.getParentFile().mkdirs()
            file.createNewFile()
        }
        FileOutputStream os = new FileOutputStream(file)
        try {
            mapper.writeValue(os, contents)
        } finally {
            os.close()
        }
    }

    private void writeContextIdsFile(FluxCacheKey key, Set<Long> contextIds) {
        writeFile(tempFileForContexts(key.fluxName, key.lastModified), contextIds)
    }

    @Override
    void removeFluxContext(FluxContext context) {
        lock.writeLock().lock()
        try {
            // Returns without changes for a null context, an unknown id, or an entry that no
            // longer lists the id.
            if (notInCache(context)) {
                return
            }
            FluxCacheKey key = contextIdKeyIndex.get(context.id)
            FluxCacheValue value = cache.get(key)
            Set<Long> contextIds = value.getContextIds()
            contextIds.remove(context.id)
            contextIdKeyIndex.remove(context.id)
            // When the last context is removed, the entry and both dump files go, so the startup
            // reload will not restore them.
            if (contextIds.size() == 0) {
                cache.remove(key)
                tempFileForDefinition(key.fluxName, key.lastModified).delete()
                tempFileForContexts(key.fluxName, key.lastModified).delete()
            } else {
                writeContextIdsFile(key, contextIds)
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    boolean notInCache(FluxContext context) {
        FluxCacheKey key = contextIdKeyIndex.get(context?.id)
        FluxCacheValue value = cache.get(key)
        Set<Long> contextIds = value?.getContextIds()
        // Each step is null-safe; a missing key yields null, and in Groovy !null is true, so
        // unknown contexts count as not cached.
        return !contextIds?.contains(context?.id)
    }

    private void buildClassLoader() {
        // Paths follow HashSet iteration order, so which directory wins when two hold the same
        // resource is not fixed.
        loader = new URLClassLoader(getPaths() as URL[])
    }

    @PackageScope
    Map<FluxCacheKey, FluxCacheValue> getCache() {
        // Returns the live map, not a copy, for package-level callers.
        cache
    }

    private static URL appendFileSeparator(URL url) {
        String str = url.toString()
        // URLClassLoader treats a URL as a directory only when it ends in "/"; an empty string is
        // left unchanged.
        if (!str.endsWith('/') && !str.isEmpty()) {
            url = new URL(str + '/')
        }
        url
    }
}
