/*
 * Routes each accepted Boolean, with the stored Document, to
 * Collation._lambda$toMongoDocumentConverter$9. This class holds only that Document and adds no
 * logic of its own.
 */
package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

public final class CollationDocumentBooleanOptionConsumer implements Consumer<Boolean> {

  public final Document document;

  public CollationDocumentBooleanOptionConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(Boolean it) {
    Collation._lambda$toMongoDocumentConverter$9(document, it);
  }

  /**
   * This overrides Consumer's default andThen and delegates to Consumer$_CC.$default$andThen with
   * this instance and the given consumer.
   */
  public Consumer<Boolean> andThen(Consumer<? super Boolean> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
