/*
 * Implements FluxContextService by forwarding each call unchanged to a wrapped delegate and
 * returning its result as is. It keeps no state besides the delegate and adds no checks, caching
 * or conversion of its own. The class is not final, so a subclass can override single methods and
 * keep forwarding the rest.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.service.context.FluxContextService;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DelegatingFluxContextService implements FluxContextService {

	/**
	 * The only state here; every method reads it and none replaces it.
	 */
	private final FluxContextService delegate;

	/**
	 * The delegate is not checked for null, so a null one fails with NullPointerException only at
	 * the first forwarded call.
	 */
	public DelegatingFluxContextService(FluxContextService delegate) {
		this.delegate = delegate;
	}

	@Override
	public FluxContext getFluxContext(long contextId) {
		return delegate.getFluxContext(contextId);
	}

	@Override
	public boolean exists(long contextId) {
		return delegate.exists(contextId);
	}

	@Override
	public FluxStateContext getStateContent(long contextId, String state) {
		return delegate.getStateContent(contextId, state);
	}

	@Override
	public List<FluxContext> getAllFluxContexts() {
		return delegate.getAllFluxContexts();
	}

	@Override
	public List<FluxContext> getAllFluxContexts(String currentState, String startState, Set<String> tags, Long nextRun,
	                                            FluxStatus status, String fluxName, Map<String, String> fluxAttr,
	                                            Integer page, Integer limit) {
		// All nine filters are passed through untouched, nulls included. The delegate decides what
		// a null filter, page or limit means.
		return delegate.getAllFluxContexts(currentState, startState, tags, nextRun, status, fluxName, fluxAttr, page, limit);
	}

	@Override
	public Set<String> addTags(long contextId, Set<String> tags) {
		return delegate.addTags(contextId, tags);
	}

	@Override
	public Set<String> removeTags(long contextId, Set<String> tags) {
		return delegate.removeTags(contextId, tags);
	}

	@Override
	public List<FluxContext> getFluxContextsReadyForProcessing() {
		// The delegate alone decides which contexts count as ready; nothing is filtered here.
		return delegate.getFluxContextsReadyForProcessing();
	}

	@Override
	public boolean noRunningFlux() {
		return delegate.noRunningFlux();
	}

	@Override
	public void deleteFluxContext(long contextId) {
		delegate.deleteFluxContext(contextId);
	}

	@Override
	public List<FluxContext> getAllFluxContextsWithName(String fluxName) {
		return delegate.getAllFluxContextsWithName(fluxName);
	}

	@Override
	public void updateFluxContext(FluxContext context) {
		// The context object is passed as given, with no copy or merge.
		delegate.updateFluxContext(context);
	}

	@Override
	public List<FluxContext> getAllFluxContextsWithTags(Set<String> tags) {
		return delegate.getAllFluxContextsWithTags(tags);
	}

	@Override
	public List<FluxContext> getAllWaitingFluxContextsWithTags(Set<String> tags) {
		return delegate.getAllWaitingFluxContextsWithTags(tags);
	}

	@Override
	public List<FluxContext> getAllWaitingUntilFluxContextsWithTags(Set<String> tags) {
		return delegate.getAllWaitingUntilFluxContextsWithTags(tags);
	}

	@Override
	public FluxContext addContext(FluxContext context) {
		return delegate.addContext(context);
	}

	@Override
	public void deleteAllContexts() {
		// Forwarded with no guard, so it removes whatever the delegate removes.
		delegate.deleteAllContexts();
	}

	@Override
	public void updateContextStatus(long id, FluxStatus status) {
		delegate.updateContextStatus(id, status);
	}

	@Override
	public List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status) {
		return delegate.getAllFluxContextsWithStatusOf(status);
	}

	@Override
	public List<FluxContext> getContextsWithAttribute(String key, String value) {
		return delegate.getContextsWithAttribute(key, value);
	}

	@Override
	public long getFluxNamesCount() {
		return delegate.getFluxNamesCount();
	}

	@Override
	public List<String> getAllFluxNames(int page, int count) {
		// page and count reach the delegate unchanged; any range check is the delegate's.
		return delegate.getAllFluxNames(page, count);
	}

	@Override
	public long getFluxContextCount(String fluxName) {
		return delegate.getFluxContextCount(fluxName);
	}
}
