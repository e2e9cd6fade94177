package com.mongodb.client.model.mql;

import java.util.function.BinaryOperator;

/**
 * Stateless reducer form of MqlExpression.concatArrays. Argument order is kept: first array, then
 * second.
 */
final class ConcatArraysOperator<T extends MqlValue> implements BinaryOperator<MqlArray<T>> {

    /**
     * Applies this function to the given arguments.
     *
     * @param array        the first function argument
     * @param array2       the second function argument
     * @return the function result
     */
    @Override
    public final MqlArray<T> apply(final MqlArray<T> array, final MqlArray<T> array2) {
        return MqlExpression.concatArrays(array, array2);
    }

}
