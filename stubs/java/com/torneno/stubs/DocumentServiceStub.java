// Stand-in for the document store, a server outside this module: test classpath only, see README.
package com.torneno.stubs;

import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.collaboration.DocumentService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * STAND-IN for the document store, a server outside this module (test classpath only). Gives each
 * document a new ID and keeps it.
 */
public class DocumentServiceStub implements DocumentService {
  private static final Logger LOG = Logger.getLogger(DocumentServiceStub.class);
  private final List<Document> documents = new ArrayList<Document>();

  @Override
  public synchronized Document[] createDocuments(Document[] newDocuments) {
    for (Document document : newDocuments) {
      if (document != null) {
        document.setId(Long.valueOf(1000 + documents.size()));
        documents.add(document);
        LOG.info("Created document " + document.getId() + " '" + document.getName() + "." + document.getExtension()
            + "' of " + document.getSize() + " bytes, status " + document.getStatus() + ", in folder "
            + document.getFolderId());
      }
    }
    return newDocuments;
  }

  /**
   * @return the documents created, in order.
   */
  public synchronized List<Document> getDocuments() {
    return new ArrayList<Document>(documents);
  }
}
