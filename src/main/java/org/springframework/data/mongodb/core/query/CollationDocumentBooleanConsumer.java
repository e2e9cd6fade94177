package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

/**
 * Passes a Boolean option and the target {@link Document} on to the matching lambda body in {@link Collation}.
 */
public final class CollationDocumentBooleanConsumer implements Consumer<Boolean> {

  /**
   * Each accept call reaches this same Document, and a null Boolean is passed on unchanged, since
   * nothing here checks it.
   */
  public final Document document;

  public CollationDocumentBooleanConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(Boolean it) {
    Collation._lambda$toMongoDocumentConverter$2(document, it);
  }

  public Consumer<Boolean> andThen(Consumer<? super Boolean> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
