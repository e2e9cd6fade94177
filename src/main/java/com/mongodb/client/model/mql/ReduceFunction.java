/*
 * Captures the arguments of a reduce (a source value, a binary operator, a second value and a
 * default) and runs the expression's reduce only when apply receives a codec registry.
 */
package com.mongodb.client.model.mql;

import java.util.function.BinaryOperator;
import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

final class ReduceFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final MqlValue value;
    private final BinaryOperator<T> operator;
    private final MqlValue otherValue;
    private final MqlValue defaultValue;

    ReduceFunction(MqlExpression expression, MqlValue value, BinaryOperator<T> operator, MqlValue otherValue, MqlValue defaultValue) {
        this.expression = expression;
        this.value = value;
        this.operator = operator;
        this.otherValue = otherValue;
        this.defaultValue = defaultValue;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final T apply(final CodecRegistry registry) {
        // The fields are final and forwarded in constructor order with the registry last, so every
        // apply on one instance uses the same captured arguments.
        return expression.reduce(value, operator, otherValue, defaultValue, registry);
    }

}
