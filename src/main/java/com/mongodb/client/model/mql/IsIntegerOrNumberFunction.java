package com.mongodb.client.model.mql;

import java.util.function.Function;

/**
 * Maps an MqlNumber through MqlExpression.isIntegerOr with the captured MqlInteger. No
 * CodecRegistry is involved here.
 */
final class IsIntegerOrNumberFunction<T extends MqlValue> implements Function<MqlNumber, MqlNumber> {

    private final MqlInteger integer;

    IsIntegerOrNumberFunction(MqlInteger integer) {
        this.integer = integer;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param number        the function argument
     * @return the function result
     */
    @Override
    public final MqlNumber apply(final MqlNumber number) {
        return MqlExpression.isIntegerOr(integer, number);
    }

}
