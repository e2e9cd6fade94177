/*
 * Pairs each accepted Boolean with the Document held since construction and hands both to
 * Collation._lambda$toMongoDocumentConverter$8. No checks happen here, so null is passed on
 * unchanged.
 */
package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

public final class CollationDocumentBooleanFlagConsumer implements Consumer<Boolean> {

  public final Document document;

  public CollationDocumentBooleanFlagConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(Boolean it) {
    Collation._lambda$toMongoDocumentConverter$8(document, it);
  }

  /**
   * Builds the composed consumer through Consumer$_CC.$default$andThen, passing this instance
   * first and the given consumer second.
   */
  public Consumer<Boolean> andThen(Consumer<? super Boolean> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
