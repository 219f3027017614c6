/*
 * Under the 'database' profile, builds a JDBC DataSource from system properties and a Hibernate
 * session factory that maps FluxContext. That session factory then backs both the repository and
 * the transaction manager. Spring wires the beans by parameter: dataSource feeds sessionFactory,
 * and the SessionFactory it yields feeds the other two, so they share one factory.
 * Annotation-driven transactions are switched on only for this profile.
 */
package io.toro.fluxengine.context

import io.toro.fluxengine.database.FluxContextRepository
import io.toro.fluxengine.database.HibernateFluxContextRepository
import io.toro.fluxengine.model.FluxContext

import javax.sql.DataSource

import org.hibernate.SessionFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.orm.hibernate5.HibernateTransactionManager
import org.springframework.orm.hibernate5.LocalSessionFactoryBean
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.EnableTransactionManagement

/**
 * Keeps flux contexts in the database that the settings flux.db.url, flux.db.user and
 * flux.db.password name.
 */
@Configuration
@Profile('database')
@EnableTransactionManagement
class DatabaseContext {

	@Bean
	static DataSource dataSource() {
		// Properties are read when the bean is created; an unset user or password is passed as
		// null.
		return new DriverManagerDataSource(System.getProperty('flux.db.url'), System.getProperty('flux.db.user'),
				System.getProperty('flux.db.password'))
	}

	/**
	 * Returned as a factory bean, so Spring exposes the SessionFactory it builds, and that is what
	 * the beans below receive.
	 */
	@Bean
	static LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean()
		factory.dataSource = dataSource
		// FluxContext's @Transient values reach the table only through its runtime data column.
		factory.setAnnotatedClasses(FluxContext)
		// 'update' makes Hibernate create or alter tables at startup to match the entity.
		factory.hibernateProperties.setProperty('hibernate.hbm2ddl.auto', 'update')
		return factory
	}

	@Bean
	static FluxContextRepository fluxContextRepository(SessionFactory sessionFactory) {
		HibernateFluxContextRepository repository = new HibernateFluxContextRepository()
		repository.sessionFactory = sessionFactory
		return repository
	}

	@Bean
	static PlatformTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory)
	}
}
