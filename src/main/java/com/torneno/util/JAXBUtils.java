package com.torneno.util;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * JAXB helpers.
 */
public final class JAXBUtils {
  private JAXBUtils() {
  }

  /**
   * Unmarshals a document validated against a schema, so a document that breaks the schema throws.
   *
   * @param xsdResource classpath path of the schema.
   */
  public static Object unmarshalWithXsd(InputStream resource, Class<?> type, String xsdResource)
      throws JAXBException, SAXException {
    // A new JAXBContext is built on every call.
    Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
    unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
        .newSchema(JAXBUtils.class.getResource(xsdResource)));
    // A document that breaks the schema throws UnmarshalException.
    return unmarshaller.unmarshal(resource);
  }
}
