package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.parseDateInternal until a CodecRegistry is supplied. The expression is
 * captured at construction and never replaced.
 */
final class ParseDateInternalFunction implements Function<CodecRegistry, MqlDate> {

    private final MqlExpression expression;

    ParseDateInternalFunction(MqlExpression expression) {
        this.expression = expression;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlDate apply(final CodecRegistry registry) {
        return expression.parseDateInternal(registry);
    }

}
