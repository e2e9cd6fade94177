/*
 * Raw Function that casts each applied value to a Querydsl Predicate and passes it, with the
 * captured query and class, to ReactiveSpringDataMongodbQuery.applyPredicateQuery.
 */
package org.springframework.data.mongodb.repository.support;

import com.querydsl.core.types.Predicate;

import java.util.function.Function;

final class PredicateFunction implements Function{

	private final ReactiveSpringDataMongodbQuery query;

	/**
	 * Set once in the constructor and passed unchanged on every apply call.
	 */
	private final Class<?> type;

	public PredicateFunction(ReactiveSpringDataMongodbQuery query, Class<?> type) {
		this.query = query;
		this.type = type;
	}

	@Override
	public final Object apply(final Object t) {
		return ReactiveSpringDataMongodbQuery.applyPredicateQuery(query,type,(Predicate) t);
	}

}
