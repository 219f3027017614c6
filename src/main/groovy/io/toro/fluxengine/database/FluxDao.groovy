/*
 * Generic data-access contract for an entity type T keyed by a Serializable id: reads of all
 * entities, of a page or of one entity, a total count, and save, merge and delete writes.
 */
package io.toro.fluxengine.database

interface FluxDao<T> {

    /**
     * Get all entities.
     */
    List<? extends T> getAll()
    
    List<? extends T> get(int firstResult, int limit)

    long count()

    T get(Serializable id)

    /**
     * Saves the entity.
     * @param entity the entity to be stored persistently.
     */
    void save(T entity)

    /**
     * Updates the entity's values in the persistent datastore.
     * @param entity the entity to be updated.
     */
    void merge(T entity)

    void delete(Serializable id)

    void delete(T entity)

    /**
     * Remove all entries.
     */
    void deleteAll()
}
