package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Passes a locale part and the target {@link StringBuilder} on to the matching lambda body in
 * {@link Collation.CollationLocale}.
 */
public final class CollationLocaleStringBuilderConsumer implements Consumer<String> {

  /**
   * Every accepted locale part reaches this one StringBuilder in call order; the builder is held
   * by reference, not copied.
   */
  public final StringBuilder stringBuilder;

  public CollationLocaleStringBuilderConsumer(StringBuilder stringBuilder) {
    this.stringBuilder = stringBuilder;
  }

  @Override
  public void accept(String it) {
    Collation.CollationLocale._lambda$asString$1(stringBuilder, it);
  }

  public Consumer<String> andThen(Consumer<? super String> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
