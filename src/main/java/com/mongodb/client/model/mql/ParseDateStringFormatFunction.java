package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Captures the string to parse and its format, both MqlString. Because they share a type, keep
 * string before format in both the constructor and the call.
 */
final class ParseDateStringFormatFunction implements Function<CodecRegistry, MqlDate> {

    private final MqlExpression expression;
    private final MqlString string;
    private final MqlString format;

    ParseDateStringFormatFunction(MqlExpression expression, MqlString string, MqlString format) {
        this.expression = expression;
        this.string = string;
        this.format = format;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final MqlDate apply(final CodecRegistry registry) {
        return expression.parseDateStringWithFormat(string, format, registry);
    }

}
