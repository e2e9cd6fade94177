/*
 * Forwards each Collation.Alternate value, together with the Document captured at construction, to
 * Collation._lambda$toMongoDocumentConverter$7. That static method receives both, so all handling
 * of the value happens there.
 */
package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

public final class CollationDocumentAlternateConsumer implements Consumer<Collation.Alternate> {

  public final Document document;

  public CollationDocumentAlternateConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(Collation.Alternate it) {
    Collation._lambda$toMongoDocumentConverter$7(document, it);
  }

  /**
   * Composition goes through Consumer$_CC.$default$andThen with this instance as the first
   * argument, in place of the interface default.
   */
  public Consumer<Collation.Alternate> andThen(Consumer<? super Collation.Alternate> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
