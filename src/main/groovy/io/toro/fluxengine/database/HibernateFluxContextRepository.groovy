/*
 * Stores, looks up, updates and deletes FluxContext rows through Hibernate, on top of the generic
 * session, save and delete helpers it inherits from SessionFactoryDao. Most lookups build a JPA
 * criteria query that starts from an always-true conjunction and ANDs one predicate per filter
 * (state, tag, status, name, attribute). The query is then run through one of the private
 * getListResult or getCount helpers. Each helper marks the query cacheable, applies optional
 * paging and calls afterQuery on the session once results are read. Updates load the entity by id,
 * change fields on it and hand it back to save.
 */
package io.toro.fluxengine.database

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.model.FluxContext

import javax.persistence.criteria.CriteriaQuery
import javax.transaction.Transactional

import org.hibernate.Session
import org.hibernate.Transaction

@Transactional
class HibernateFluxContextRepository extends SessionFactoryDao<FluxContext> implements FluxContextRepository {


    @Override
    Class getEntityClass() {
        // Returned as the class to the inherited DAO helpers.
        return FluxContext
    }

    @Override
    String getEntityName() {
        // The fully qualified class name, which the string queries below splice in as the HQL
        // entity name.
        return FluxContext.canonicalName
    }

    @Override
    FluxContext addContext(FluxContext context) {
        // Groovy truth: a null context is not saved and yields null.
        if (!context)
            return null
        // Uses a fresh session from the factory and its own transaction, not the shared
        // getSession(), so the insert is committed before the row is read back.
        Session session = sessionFactory.openSession()
        Transaction transaction = session.beginTransaction()
        Serializable id
        try {
            id = session.save(context)
            transaction.commit()
        } catch (Exception e) {
            transaction.rollback()
            throw e
        } finally {
            afterQuery(session)
        }
        // Re-reads by the generated id, so the caller gets the entity as loaded after the commit,
        // not the instance passed in.
        return get(id)
    }

    @Override
    FluxContext getContext(long id) {
        return get(id)
    }

    @Override
    boolean exists(long id) {
        return get(id) != null
    }

    @Override
    List<FluxContext> getAllFluxContexts(String currentState,
                                         String startState,
                                         Set<String> tags,
                                         Long nextRun,
                                         FluxStatus status,
                                         String fluxName,
                                         Map<String, String> attributes,
                                         Integer page,
                                         Integer limit) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)

        // conjunction() is an always-true predicate, so with no filters set every context is
        // selected.
        def condition = builder.conjunction()
        // Filters use Groovy truth: null or empty strings, null or empty collections and a nextRun
        // of 0 are all treated as "not filtered".
        if (currentState)
            condition = builder.and(condition, builder.equal(context.get("currentState"), currentState))
        if (startState)
            condition = builder.and(condition, builder.equal(context.get("startState"), startState))
        if (tags) {
            for (tag in tags) {
                // One isMember predicate per tag, ANDed, so a context must carry every requested
                // tag, e.g. {a, b} matches a context tagged a, b, c but not one tagged only a.
                condition = builder.and(condition, builder.isMember(tag, context.get("tags")))
            }
        }
        // an empty tag set selects contexts without any tags
        if (tags != null && tags.empty) {
            condition = builder.and(condition, builder.equal(builder.size(context.get("tags")), 0))
        }
        if (nextRun)
            condition = builder.and(condition, builder.equal(context.get("nextRun"), nextRun))
        if (status)
            condition = builder.and(condition, builder.equal(context.get("status"), status))
        if (fluxName)
            condition = builder.and(condition, builder.equal(context.get("fluxName"), fluxName))
        if (attributes) {
            // Each attribute entry gets its own map join with a key-equals and a value-equals
            // check, so every given attribute must be present with its value.
            attributes.each { key, value ->
                def attributeJoin = context.joinMap("attributes")
                condition = builder.and(condition, builder.equal(attributeJoin.key(), key), builder.equal(attributeJoin.value(), value))
            }
        }

        query.select(context).where(condition)
        // Page 0 is falsy in Groovy, so page 0 with a limit falls to the next branch, which also
        // starts at offset 0. A null or 0 limit returns all rows and ignores page.
        if(page && limit) {
            return getListResult(session, query, page, limit)
        }
        if(limit) {
            return getListResult(session, query, 0, limit)
        }
        return getListResult(session, query)
    }

    @Override
    List<String> getAllFluxNames() {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(String)
        def context = query.from(FluxContext)
        // distinct(true) collapses repeated names, so each flux name appears once however many
        // contexts share it.
        query.select(context.get("fluxName")).distinct(true)
        return getListResult(session, query)
    }

    @Override
    List<String> getAllFluxNames(int page, int limit) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(String)
        def context = query.from(FluxContext)
        query.select(context.get("fluxName")).distinct(true)
        return getListResult(session, query, page, limit)
    }

    @Override
    long getFluxNamesCount() {
        // Counts distinct names, matching the rows getAllFluxNames returns rather than the number
        // of contexts.
        return getCount("select count(distinct fluxName) from ${getEntityName()}")
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameOf(String name) {
        def session = getSession()
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)
        query.select(context).where(builder.equal(context.get("fluxName"), name))
        return getListResult(session, query)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameOf(String name, int page, int limit) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)
        query.select(context).where(builder.equal(context.get("fluxName"), name))
        return getListResult(session, query, page, limit)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)

        def condition = builder.conjunction()
        // Same all-tags-must-match rule as above. An empty set adds no tag predicate, so only the
        // name filter remains.
        for (tag in tags) {
            condition = builder.and(condition, builder.isMember(tag, context.get("tags")))
        }
        condition = builder.and(condition, builder.equal(context.get("fluxName"), name))

        query.select(context).where(condition)
        return getListResult(session, query)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags, int page, int limit) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)

        def condition = builder.conjunction()
        for (tag in tags) {
            condition = builder.and(condition, builder.isMember(tag, context.get("tags")))
        }
        condition = builder.and(condition, builder.equal(context.get("fluxName"), name))

        query.select(context).where(condition)
        return getListResult(session, query, page, limit)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithAttribute(String attribute, String value) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)

        def attributeJoin = context.joinMap("attributes")
        // Key and value are checked on the same joined map entry, so the attribute must have
        // exactly this value, not merely both appear somewhere in the map.
        def condition = builder.and(builder.equal(attributeJoin.key(), attribute), builder.equal(attributeJoin.value(), value))
        
        query.select(context).where(condition)
        return getListResult(session, query)
    }

    @Override
    long getFluxContextCount(String name) {
        def session = getSession()
        def builder = session.getCriteriaBuilder()
        def query = builder.createQuery(Long)
        def context = query.from(FluxContext)
        query.select(builder.count(context)).where(builder.equal(context.get("fluxName"), name))
        return getCount(session, query)
    }

    @Override
    List<FluxContext> getFluxContextsByTags(Set<String> tags) {
        // A null or empty set selects only untagged contexts via the HQL collection size, unlike
        // the criteria path, where an empty set would match everything.
        if(!tags || tags.isEmpty())
            return getListResult("from ${getEntityName()} where tags.size = 0")
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)
        def condition = builder.conjunction()
        for (tag in tags) {
            condition = builder.and(condition, builder.isMember(tag, context.get("tags")))
        }
        query.select(context).where(condition)
        return getListResult(session, query)
    }

    @Override
    List<FluxContext> getFluxContextsByTags(Set<String> tags, int page, int limit) {
        if(!tags || tags.isEmpty())
            // Same untagged-only fallback, with the same zero-based paging as the criteria
            // helpers.
            return getListResult("from ${getEntityName()} where tags.size = 0", page, limit)
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)
        def condition = builder.conjunction()
        for (tag in tags) {
            condition = builder.and(condition, builder.isMember(tag, context.get("tags")))
        }
        query.select(context).where(condition)
        return getListResult(session, query, page, limit)
    }

    @Override
    long getFluxContextCount(Set<String> tags) {
        // A null or empty set counts the untagged contexts, as getFluxContextsByTags lists them.
        if(!tags || tags.isEmpty())
            return getCount("select count(*) from ${getEntityName()} where tags.size = 0")
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(Long)
        def context = query.from(FluxContext)
        def condition = builder.conjunction()
        for (tag in tags) {
            condition = builder.and(condition, builder.isMember(tag, context.get("tags")))
        }
        query.select(builder.count(context)).where(condition)
        return getCount(session, query)
    }

    @Override
    List<FluxContext> getAllFluxContexts() {
        return getAll()
    }

    @Override
    List<FluxContext> getAllFluxContexts(int page, int limit) {
        return getListResult("from ${getEntityName()}", page, limit)
    }

    @Override
    long getFluxContextCount() {
        return getCount("select count(*) from ${getEntityName()}")
    }

    @Override
    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)
        query.select(context).where(builder.equal(context.get("status"), status))
        return getListResult(session, query)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status, int page, int limit) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(FluxContext)
        def context = query.from(FluxContext)
        query.select(context).where(builder.equal(context.get("status"), status))

        return getListResult(session, query, page, limit)
    }

    @Override
    long getFluxContextCount(FluxStatus status) {
        def session = this.session
        def builder = session.criteriaBuilder
        def query = builder.createQuery(Long)
        def context = query.from(FluxContext)
        query.select(builder.count(context)).where(builder.equal(context.get("status"), status))
        return getCount(session, query)
    }

    @Override
    FluxStatus getFluxStatus(long id) {
        // Loads the whole entity just to read its status.
        return getContext(id).status
    }

    @Override
    void updateFluxContext(FluxContext context) {
        save(context)
    }

    @Override
    void updateContextStatusAndNextRun(long id, FluxStatus status, long nextRun) {
        FluxContext context = getContext(id)
        // A null status leaves the stored status unchanged, while nextRun is always overwritten.
        if (status)
            context.status = status
        context.nextRun = nextRun
        save(context)
    }

    @Override
    void updateContextNextRun(long id, long nextRun) {
        FluxContext context = getContext(id)
        context.nextRun = nextRun
        save(context)
    }

    @Override
    void updateContextStatus(long id, FluxStatus status) {
        // Returns before loading anything, so a null status is a no-op, even for an unknown id.
        if (!status)
            return
        FluxContext context = getContext(id)
        context.status = status
        save(context)
    }

    @Override
    void deleteContext(long id) {
        delete(id)
    }

    @Override
    void deleteAllContexts() {
        deleteAll()
    }

    /**
     * Page is zero-based: the offset is limit * page, e.g. page 2 with limit 10 skips 20 rows and
     * returns rows 21 to 30.
     */
    private <T> List<T> getListResult(Session session, CriteriaQuery<T> query, int page, int limit) {
        def result = session.createQuery(query)
                .setMaxResults(limit)
                .setFirstResult(limit * page)
                .setCacheable(true)
                .getResultList()
        // Called only after getResultList has fully read the results, so whatever afterQuery does
        // to the session happens once the rows are in hand.
        afterQuery(session)
        return result
    }

    private <T> List<T> getListResult(Session session, CriteriaQuery<T> query) {
        def result = session.createQuery(query)
                .setCacheable(true)
                .getResultList()
        afterQuery(session)
        return result
    }

    /**
     * Runs a raw HQL string through the shared getSession(), cacheable like the criteria queries.
     * The result list is untyped.
     */
    private List getListResult(String queryString) {
        def session = getSession()
        def result = session.createQuery(queryString)
                .setCacheable(true)
                .getResultList()
        afterQuery(session)
        return result
    }

    private List getListResult(String queryString, int page, int limit) {
        def session = getSession()
        def result = session.createQuery(queryString)
                .setMaxResults(limit)
                .setFirstResult(limit * page)
                .setCacheable(true)
                .getResultList()
        afterQuery(session)
        return result
    }

    /**
     * The count criteria select a single row, so uniqueResult yields one Long, which is unboxed to
     * the primitive return type.
     */
    private long getCount(Session session, CriteriaQuery<Long> query) {
        def count = session.createQuery(query)
                .setCacheable(true)
                .uniqueResult()
        afterQuery(session)
        return count
    }

    private Long getCount(String queryString) {
        def session = getSession()
        def count = session.createQuery(queryString)
                .setCacheable(true)
                .uniqueResult()
        afterQuery(session)
        // The HQL count result comes back untyped, so it is cast to Long. The long-returning
        // callers then unbox it.
        return count as Long
    }
}
