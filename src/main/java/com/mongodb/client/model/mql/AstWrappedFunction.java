package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Defers expression.astWrapped for the given name. Like AstFunction, it binds only the name and
 * leaves the CodecRegistry to apply.
 */
final class AstWrappedFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final String name;

    AstWrappedFunction(MqlExpression expression, String name) {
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
        return expression.astWrapped(name, registry);
    }

}
