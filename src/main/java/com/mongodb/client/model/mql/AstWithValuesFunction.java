/*
 * Defers building a result from one expression, two operand values and a name until a codec
 * registry is supplied, then hands all of them to the expression's astWithValues.
 */
package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

final class AstWithValuesFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final MqlValue value;
    private final MqlValue otherValue;
    private final String name;

    AstWithValuesFunction(MqlExpression expression, MqlValue value, MqlValue otherValue, String name) {
        this.expression = expression;
        this.value = value;
        this.otherValue = otherValue;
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
        // The operands keep their constructor order, value before otherValue, so swapping the
        // constructor arguments swaps them in this call.
        return expression.astWithValues(value, otherValue, name, registry);
    }

}
