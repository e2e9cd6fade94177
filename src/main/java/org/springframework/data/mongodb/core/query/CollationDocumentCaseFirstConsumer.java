/*
 * Hands each Collation.CaseFirst value, along with the Document stored at construction, to
 * Collation._lambda$toMongoDocumentConverter$3. Every accept call targets that same Document
 * instance.
 */
package org.springframework.data.mongodb.core.query;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.bson.Document;

public final class CollationDocumentCaseFirstConsumer implements Consumer<Collation.CaseFirst> {

  public final Document document;

  public CollationDocumentCaseFirstConsumer(Document document) {
    this.document = document;
  }

  @Override
  public void accept(Collation.CaseFirst it) {
    Collation._lambda$toMongoDocumentConverter$3(document, it);
  }

  /**
   * Composition is delegated to Consumer$_CC.$default$andThen, receiving this instance first and
   * then the given consumer, instead of using the interface default.
   */
  public Consumer<Collation.CaseFirst> andThen(Consumer<? super Collation.CaseFirst> consumer) {
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}
