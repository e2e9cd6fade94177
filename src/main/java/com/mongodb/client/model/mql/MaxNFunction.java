package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures the expression and an MqlInteger argument. It calls expression.maxN with that argument
 * only when apply receives a CodecRegistry.
 */
final class MaxNFunction<T extends MqlValue> implements Function<CodecRegistry, MqlArray<T>> {

    private final MqlExpression expression;
    private final MqlInteger integer;

    MaxNFunction(MqlExpression expression, MqlInteger integer) {
        this.expression = expression;
        this.integer = integer;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlArray<T> apply(final CodecRegistry registry) {
        return expression.maxN(integer, registry);
    }

}
