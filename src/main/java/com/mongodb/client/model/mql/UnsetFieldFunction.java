package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.unsetField for one field. The constructor parameter is called name, but it is
 * stored and passed on as field.
 */
final class UnsetFieldFunction<T extends MqlValue> implements Function<CodecRegistry, MqlDocument> {

    private final MqlExpression expression;
    private final String field;

    UnsetFieldFunction(MqlExpression expression, String name) {
        this.expression = expression;
        this.field = name;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlDocument apply(final CodecRegistry registry) {
        return expression.unsetField(field, registry);
    }

}
