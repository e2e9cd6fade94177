package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures one value and a plain String name. They go to expression.astWithValue, value first,
 * when apply gets a CodecRegistry.
 */
final class AstWithValueFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final MqlValue value;
    private final String name;

    AstWithValueFunction(MqlExpression expression, MqlValue value, String name) {
        this.expression = expression;
        this.value = value;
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
        return expression.astWithValue(value, name, registry);
    }

}
