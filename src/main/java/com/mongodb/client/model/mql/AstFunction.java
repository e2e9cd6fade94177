package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.astInternal for the given name. It binds only the name, so the CodecRegistry
 * is chosen at apply time.
 */
final class AstFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final String name;

    AstFunction(MqlExpression expression, String name) {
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
        return expression.astInternal(name, registry);
    }

}
