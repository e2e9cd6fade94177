package com.mongodb.client.model.mql;

import java.util.function.BinaryOperator;

/**
 * Stateless reducer form of MqlExpression.multiply. It holds no fields, so instances are
 * interchangeable.
 */
final class MultiplyOperator<T extends MqlNumber> implements BinaryOperator<T> {

    /**
     * Applies this function to the given arguments.
     *
     * @param t        the first function argument
     * @param t2       the second function argument
     * @return the function result
     */
    @Override
    public final T apply(final T t, final T t2) {
        return MqlExpression.multiply(t, t2);
    }

}
