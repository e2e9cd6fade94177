package com.mongodb.client.model.mql;

import java.util.function.Function;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Holds the expression, branch terminal and value until a CodecRegistry arrives. apply passes them
 * to switchMapInternal in that order, terminal before value.
 */
final class SwitchMapInternalFunction<T extends MqlValue> implements Function<CodecRegistry, T> {

    private final MqlExpression expression;
    private final BranchesTerminal terminal;
    private final MqlValue value;

    SwitchMapInternalFunction(MqlExpression expression, BranchesTerminal terminal, MqlValue value) {
        this.expression = expression;
        this.terminal = terminal;
        this.value = value;
    }

    /**
     * Applies this function to the given argument.
     *
     * @param registry the function argument
     * @return the function result
     */
    @Override
    public final T apply(final CodecRegistry registry) {
        return expression.switchMapInternal(terminal, value, registry);
    }

}
