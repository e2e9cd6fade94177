/*
 * Adapts the driver's Collation.Builder to a Boolean consumer, so each accepted value becomes the
 * builder's caseLevel setting; the builder passed in is held and changed in place.
 */
package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class CollationBuilderBooleanConsumer implements Consumer<Boolean> {

  public final com.mongodb.client.model.Collation.Builder builder;

  public CollationBuilderBooleanConsumer(com.mongodb.client.model.Collation.Builder builder) {
    this.builder = builder;
  }

  @Override
  public void accept(Boolean it) {
    // The value goes to caseLevel as given, with no null check here.
    builder.caseLevel(it);
  }

  public Consumer<Boolean> andThen(Consumer<? super Boolean> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
