package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

/**
 * Passes a String option and the target {@link Document} on to the matching lambda body in {@link Collation}.
 */
public final class CollationDocumentStringConsumer implements Consumer<String> {

  /**
   * Every accept call goes to this same Document; the reference is kept as given, with no copy or
   * null check.
   */
  public final Document document;

  public CollationDocumentStringConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(String it) {
    Collation._lambda$toMongoDocumentConverter$6(document, it);
  }

  public Consumer<String> andThen(Consumer<? super String> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
