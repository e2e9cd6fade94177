/*
 * Wraps the captured query as a raw Function: each applied value is cast to Query and passed with
 * it to ReactiveSpringDataMongodbQuery.applyThirdQuery.
 */
package org.springframework.data.mongodb.repository.support;

import java.util.function.Function;

import org.springframework.data.mongodb.core.query.Query;

final class ThirdQueryFunction implements Function{

	private final ReactiveSpringDataMongodbQuery query;

	public ThirdQueryFunction(ReactiveSpringDataMongodbQuery query) {
		this.query = query;
	}

	@Override
	public final Object apply(final Object t) {
		// Input that is not a Query fails here with ClassCastException.
		return ReactiveSpringDataMongodbQuery.applyThirdQuery(query,(Query)t);
	}

}
