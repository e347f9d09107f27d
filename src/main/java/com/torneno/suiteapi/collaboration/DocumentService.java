package com.torneno.suiteapi.collaboration;

/**
 * The document store.
 */
public interface DocumentService {
  /**
   * Creates the documents.
   *
   * @return the documents created, each with its new ID, in the order given.
   */
  Document[] createDocuments(Document[] documents);
}
