package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.setFieldInternal with a fixed field name and value. The result is typed as
 * MqlDocument whatever value is set.
 */
final class SetFieldInternalFunction<T extends MqlValue> implements Function<CodecRegistry, MqlDocument> {

    private final MqlExpression expression;
    private final String name;
    private final MqlValue value;

    SetFieldInternalFunction(MqlExpression expression, String name, MqlValue value) {
        this.expression = expression;
        this.name = name;
        this.value = value;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlDocument apply(final CodecRegistry registry) {
        return expression.setFieldInternal(name, value, registry);
    }

}
