package com.torneno.ac;

import com.torneno.suiteapi.collaboration.Document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Writes the content of documents to the documents folder, given by the system property
 * torneno.documents.dir (by default the folder torneno-documents in the temporary directory).
 */
public final class FileUploader {
  private static final Logger LOG = Logger.getLogger(FileUploader.class);
  public static final String DOCUMENTS_DIR_PROPERTY = "torneno.documents.dir";

  private FileUploader() {
  }

  /**
   * Writes the content to the file &lt;id&gt;.&lt;extension&gt; of the document.
   */
  public static void uploadFile(InputStream content, Document document) throws IOException {
    File file = getFile(document);
    // The folder is created on first use, and an existing folder is fine. A folder that cannot be
    // made surfaces as an IOException from the copy.
    file.getParentFile().mkdirs();
    // Uploading the same document again overwrites its file. Without REPLACE_EXISTING the copy
    // would fail.
    Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    LOG.info("Document " + document.getId() + " written to " + file);
  }

  /**
   * @return the file that holds the content of the document.
   */
  public static File getFile(Document document) {
    // The property is read on every call, so changing it moves only later files. Document 42 with
    // extension pdf maps to 42.pdf.
    String folder = System.getProperty(DOCUMENTS_DIR_PROPERTY,
        new File(System.getProperty("java.io.tmpdir"), "torneno-documents").getPath());
    return new File(folder, document.getId() + "." + document.getExtension());
  }
}
