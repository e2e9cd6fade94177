package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.get. Here the field is an MqlString expression, not a plain String as in
 * GetFieldInternalFunction.
 */
final class GetFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final MqlString field;

    GetFunction(MqlExpression expression, MqlString field) {
        this.expression = expression;
        this.field = field;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final T apply(final CodecRegistry registry) {
        return expression.get(field, registry);
    }

}
