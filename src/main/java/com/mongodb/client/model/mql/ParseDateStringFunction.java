package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures the expression and the string to parse. It calls parseDateString with them only once
 * apply receives a CodecRegistry.
 */
final class ParseDateStringFunction implements Function<CodecRegistry, MqlDate> {

    private final MqlExpression expression;
    private final MqlString string;

    ParseDateStringFunction(MqlExpression expression, MqlString string) {
        this.expression = expression;
        this.string = string;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlDate apply(final CodecRegistry registry) {
        return expression.parseDateString(string, registry);
    }

}
