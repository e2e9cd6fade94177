package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures the expression, a predicate yielding MqlBoolean and a value. They go to
 * expression.filter, predicate first, once apply receives a CodecRegistry.
 */
final class FilterFunction<T extends MqlValue> implements Function<CodecRegistry, MqlArray<T>> {

    private final MqlExpression expression;
    private final Function<MqlValue, MqlBoolean> function;
    private final MqlValue value;

    FilterFunction(MqlExpression expression, Function<MqlValue, MqlBoolean> function, MqlValue value) {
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
    public final MqlArray<T> apply(final CodecRegistry registry) {
        return expression.filter(function, value, registry);
    }

}
