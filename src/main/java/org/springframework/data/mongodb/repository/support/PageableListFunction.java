/*
 * Raw Function that passes each applied List, with the captured query and Pageable, to
 * ReactiveSpringDataMongodbQuery.applyPageableQuery and returns its result.
 */
package org.springframework.data.mongodb.repository.support;

import java.util.List;
import java.util.function.Function;

import org.springframework.data.domain.Pageable;

final class PageableListFunction implements Function{

	private final ReactiveSpringDataMongodbQuery query;

	/**
	 * Set once in the constructor, so every apply call uses the same Pageable.
	 */
	private final Pageable pageable;

	public PageableListFunction(ReactiveSpringDataMongodbQuery query, Pageable pageable) {
		this.query = query;
		this.pageable = pageable;
	}

	@Override
	public final Object apply(final Object t) {
		// Input that is not a List fails here with ClassCastException.
		return ReactiveSpringDataMongodbQuery.applyPageableQuery(query,pageable,(List<?>)t);
	}

}
