package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.getFieldInternal for one field. The name is a plain String fixed at
 * construction, not an MQL expression.
 */
final class GetFieldInternalFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final String name;

    GetFieldInternalFunction(MqlExpression expression, String name) {
        this.expression = expression;
        this.name = name;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final T apply(final CodecRegistry registry) {
        return expression.getFieldInternal(name, registry);
    }

}
