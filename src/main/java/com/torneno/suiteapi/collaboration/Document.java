/*
 * Holds a stored document's fields as plain get/set pairs with no checks; FileUploader names the
 * content file from the ID and the extension, so ID 12 with extension txt gives 12.txt.
 */
package com.torneno.suiteapi.collaboration;

/**
 * A document in the document store.
 */
public class Document {
  /**
   * Null until set; createDocuments returns each document carrying the new ID the store gave it.
   */
  private Long id;
  private String name;
  private String extension;
  private int status;
  private int size;
  private Long folderId;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public Long getFolderId() {
    return folderId;
  }

  public void setFolderId(Long folderId) {
    this.folderId = folderId;
  }
}
