package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures the expression, the per-element mapping and a value. They go to expression.map, mapping
 * before value, only when apply receives a CodecRegistry.
 */
final class MapFunction<T extends MqlValue, U extends MqlValue> implements Function<CodecRegistry, MqlArray<U>> {

    private final MqlExpression expression;
    private final Function<MqlValue, U> function;
    private final MqlValue value;

    MapFunction(MqlExpression expression, Function<MqlValue, U> function, MqlValue value) {
        this.expression = expression;
        this.function = function;
        this.value = value;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlArray<U> apply(final CodecRegistry registry) {
        return expression.map(function, value, registry);
    }

}
