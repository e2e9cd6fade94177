package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Passes a {@link Collation.CaseFirst} option and the driver's collation builder on to the matching lambda body in
 * {@link Collation}.
 */
public final class CollationBuilderCaseFirstConsumer implements Consumer<Collation.CaseFirst> {

  /**
   * Every accept call configures this same driver builder; nothing is copied, so later calls act
   * on the same builder instance.
   */
  public final com.mongodb.client.model.Collation.Builder builder;

  public CollationBuilderCaseFirstConsumer(com.mongodb.client.model.Collation.Builder builder) {
    this.builder = builder;
  }

  @Override
  public void accept(Collation.CaseFirst it) {
    Collation._lambda$toMongoCollationConverter$12(builder, it);
  }

  public Consumer<Collation.CaseFirst> andThen(Consumer<? super Collation.CaseFirst> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
