/*
 * Raw Function that casts each applied value to Query and passes it, with the captured query and
 * ScrollPosition, to ReactiveSpringDataMongodbQuery.applyScrollPositionQuery, returning whatever
 * that yields.
 */
package org.springframework.data.mongodb.repository.support;

import java.util.function.Function;

import org.springframework.data.domain.ScrollPosition;
import org.springframework.data.mongodb.core.query.Query;

final class ScrollPositionQueryFunction implements Function{

	private final ReactiveSpringDataMongodbQuery query;

	/**
	 * Set once in the constructor, so every apply call uses the same position.
	 */
	private final ScrollPosition position;

	public ScrollPositionQueryFunction(ReactiveSpringDataMongodbQuery query, ScrollPosition position) {
		this.query = query;
		this.position = position;
	}

	@Override
	public final Object apply(final Object t) {
		// Input that is not a Query fails here with ClassCastException.
		return ReactiveSpringDataMongodbQuery.applyScrollPositionQuery(query,position,(Query)t);
	}

}
