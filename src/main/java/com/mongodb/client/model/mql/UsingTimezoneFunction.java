package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures a plain String name and an MqlString. Both go to expression.usingTimezone, name first,
 * once a CodecRegistry is supplied.
 */
final class UsingTimezoneFunction implements Function<CodecRegistry, MqlDate> {

    private final MqlExpression expression;
    private final String name;
    private final MqlString string;

    UsingTimezoneFunction(MqlExpression expression, String name, MqlString string) {
        this.expression = expression;
        this.name = name;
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
        return expression.usingTimezone(name, string, registry);
    }

}
