/*
 * Forwards each accepted String, together with the Document fixed at construction, to
 * Collation._lambda$toMongoDocumentConverter$10. The string is passed on as is, including null.
 */
package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

public final class CollationDocumentStringOptionConsumer implements Consumer<String> {

  public final Document document;

  public CollationDocumentStringOptionConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(String it) {
    Collation._lambda$toMongoDocumentConverter$10(document, it);
  }

  /**
   * This replaces Consumer's default andThen by calling Consumer$_CC.$default$andThen with this
   * instance and the given consumer.
   */
  public Consumer<String> andThen(Consumer<? super String> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
