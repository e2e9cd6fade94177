package com.mongodb.client.model.mql;

import java.util.function.Function;

/**
 * Same as the number variant but over any MqlValue. The captured MqlInteger is passed first to
 * MqlExpression.isIntegerOr.
 */
final class IsIntegerOrValueFunction<T extends MqlValue> implements Function<MqlValue, MqlValue> {

    private final MqlInteger integer;

    IsIntegerOrValueFunction(MqlInteger integer) {
        this.integer = integer;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param value the function argument
     * @return the function result
     */
    @Override
    public final MqlValue apply(final MqlValue value) {
        return MqlExpression.isIntegerOr(integer, value);
    }

}
