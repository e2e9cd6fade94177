package com.mongodb.client.model.mql;

import java.util.function.Function;

/**
 * Unlike the registry-based functions, this maps Branches to Branches through
 * MqlExpression.isIntegerOr, using the captured MqlInteger.
 */
final class IsIntegerOrBranchesFunction<T extends MqlValue> implements Function<Branches, Branches> {

    private final MqlInteger integer;

    IsIntegerOrBranchesFunction(MqlInteger integer) {
        this.integer = integer;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param branches the function argument
     * @return the function result
     */
    @Override
    public final Branches apply(final Branches branches) {
        return MqlExpression.isIntegerOr(integer, branches);
    }

}
