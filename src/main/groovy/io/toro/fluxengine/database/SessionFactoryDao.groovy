/*
 * Abstract Hibernate implementation of FluxDao, where subclasses supply the entity class and the
 * entity name that is spliced into HQL. Each operation opens a fresh Session from the injected
 * SessionFactory, does one query or call, and closes the session through afterQuery in a finally
 * block, so no session outlives a call. Writes run inside a transaction that is committed when the
 * write succeeds and rolled back when it throws. Reads use cacheable queries.
 */
package io.toro.fluxengine.database

import com.google.common.collect.ImmutableList

import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.Transaction
import org.hibernate.dialect.Dialect
import org.hibernate.engine.jdbc.spi.JdbcServices
import org.hibernate.engine.spi.SessionFactoryImplementor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class SessionFactoryDao<T> implements FluxDao<T> {

    protected final Logger logger = LoggerFactory.getLogger(getClass())

    protected SessionFactory sessionFactory

    /**
     * Must be called before any other method, since getSession uses this field; the dialect lookup
     * only feeds the debug log.
     */
    void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory
        if (sessionFactory instanceof SessionFactoryImplementor){
            Dialect dialect = (sessionFactory as SessionFactoryImplementor).serviceRegistry.getService(JdbcServices).dialect
            logger.debug("Dialect used: {}", dialect.getClass())
        }
    }

    protected Session getSession(){
        return sessionFactory.openSession()
    }

    abstract Class getEntityClass()

    abstract String getEntityName()

    /**
     * Protected so subclasses can change how a session is released; every method here calls it
     * last.
     */
    protected void afterQuery(Session session){
        session.close()
    }

    @Override
    List<? extends T> getAll() {
        Session session = getSession()
        try{
            // Cacheable lets Hibernate's query cache answer repeat calls when that cache is
            // enabled.
            return session.createQuery("from " + getEntityName(), getEntityClass())
                    .setCacheable(true)
                    .getResultList()
        }finally{
            afterQuery(session)
        }
    }

    @Override
    List<? extends T> get(int firstResult, int limit) {
        // For example, get(-1, 10) or get(0, 0) returns an empty immutable list without opening a
        // session.
        if (firstResult < 0 || limit <= 0){
            return ImmutableList.of()
        }
        Session session = getSession()
        try{
            return session.createQuery("from " + getEntityName(), getEntityClass())
                    .setFirstResult(firstResult)
                    .setMaxResults(limit)
                    .setCacheable(true)
                    .getResultList()
        }finally{
            afterQuery(session)
        }
    }

    @Override
    long count() {
        Session session = getSession()
        try{
            return session.createQuery("select count(*) from " + getEntityName(), Long)
                    .setCacheable(true)
                    .getSingleResult()
        }finally{
            afterQuery(session)
        }
    }

    @Override
    T get(Serializable id) {
        Session session = getSession()
        try {
            // Hibernate returns null when no row has this id.
            return (T) session.get(getEntityClass(), id)
        }finally{
            afterQuery(session)
        }
    }

    @Override
    void save(T entity) {
        Session session = getSession()
        Transaction transaction = session.beginTransaction()
        try{
            session.saveOrUpdate(entity)
            transaction.commit()
        }catch(Exception e){
            transaction.rollback()
            throw e
        }finally{
            afterQuery(session)
        }
    }

    @Override
    void merge(T entity) {
        Session session = getSession()
        Transaction transaction = session.beginTransaction()
        try{
            // Hibernate copies the state onto a managed instance and returns that instance; the
            // copy is dropped here, so the passed entity stays detached.
            session.merge(entity)
            transaction.commit()
        }catch(Exception e){
            transaction.rollback()
            throw e
        }finally{
            afterQuery(session)
        }
    }

    @Override
    void delete(Serializable id) {
        Session session = getSession()
        Transaction transaction = session.beginTransaction()
        try{
            // load gives a reference by id without selecting the row first, and delete then
            // removes it.
            session.delete(session.load(getEntityClass(), id))
            transaction.commit()
        }catch(Exception e){
            transaction.rollback()
            throw e
        }finally{
            afterQuery(session)
        }
    }

    @Override
    void delete(T entity) {
        Session session = getSession()
        Transaction transaction = session.beginTransaction()
        try{
            session.delete(entity)
            transaction.commit()
        }catch(Exception e){
            transaction.rollback()
            throw e
        }finally{
            afterQuery(session)
        }
    }

    @Override
    void deleteAll() {
        Session session = getSession()
        Transaction transaction = session.beginTransaction()
        try{
            String stringQuery = "delete from ${getEntityName()}"
            // A bulk HQL delete runs straight against the database, so entity-level cascades are
            // not applied.
            session.createQuery(stringQuery)
                    .executeUpdate()
            transaction.commit()
        }catch(Exception e){
            transaction.rollback()
            throw e
        }finally{
            afterQuery(session)
        }
    }
}
