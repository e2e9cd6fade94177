package com.mongodb.client.model.mql;

import java.util.function.BinaryOperator;

/**
 * Stateless reducer form of MqlExpression.all. It holds no fields, so one instance can serve every
 * reduction.
 */
final class AllOperator implements BinaryOperator<MqlBoolean> {

    /**
     * Applies this function to the given arguments.
     *
     * @param mqlBoolean        the first function argument
     * @param mqlBoolean2       the second function argument
     * @return the function result
     */
    @Override
    public final MqlBoolean apply(final MqlBoolean mqlBoolean, final MqlBoolean mqlBoolean2) {
        return MqlExpression.all(mqlBoolean, mqlBoolean2);
    }

}
