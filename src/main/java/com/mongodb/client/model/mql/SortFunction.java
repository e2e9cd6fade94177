package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.sort until a CodecRegistry is supplied. Only the expression is captured, so
 * nothing else varies between calls.
 */
final class SortFunction implements Function<CodecRegistry, MqlArray> {

    private final MqlExpression expression;

    SortFunction(MqlExpression expression) {
        this.expression = expression;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlArray apply(final CodecRegistry registry) {
        return expression.sort(registry);
    }

}
