/*
 * Tests MessagePublisherServiceImpl, which hands messages to the process execution and design
 * engines or to JMS queues and turns mail into engine messages. The engines are ProcessEngineStub
 * instances from ServiceLocator that keep each message they accept, so tests read the newest with
 * last. Their data file supplies users, process models, attachment folders and unavailable
 * processes. Mail is built from raw header and body text and routed by recipients, display names,
 * Received headers, destination headers or aliases, and its bracketed key-value pairs become
 * message properties.
 */
package com.torneno.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.ac.FileUploader;
import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.stubs.DocumentServiceStub;
import com.torneno.stubs.ProcessEngineStub;
import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.messaging.InternalJmsMessage;
import com.torneno.suiteapi.messaging.InternalMessage;
import com.torneno.suiteapi.messaging.JmsConnectionFactory;
import com.torneno.type.AppianTypeLong;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MessagePublisherServiceImplTest {
  /**
   * The subject gives a bare [ORDER-7], which becomes the Key property, and [Amount=12], which
   * becomes a property of that name.
   */
  private static final String ORDER_MAIL = "From: buyer@example.com\nTo: process5@example.com\n"
      + "Subject: [ORDER-7] new order [Amount=12]\n";
  private final MessagePublisherServiceImpl publisher = new MessagePublisherServiceImpl();
  private final ProcessEngineStub execution = (ProcessEngineStub) ServiceLocator.getProcessExecutionService(null);
  private final ProcessEngineStub design = (ProcessEngineStub) ServiceLocator.getProcessDesignService(null);

  @Test
  public void publishMessagesSendsProcessTopicToEnginesAndOthersToTheirQueue() throws Exception {
    JmsConnectionFactory jcf = ServiceLocator.getJmsConnectionFactory(null);
    Session session = jcf.getSession(Session.AUTO_ACKNOWLEDGE);
    // The ProcessTopic message goes to the execution engine; any other topic is sent to a queue of
    // the topic's name.
    InternalJmsMessage toProcess = message("ProcessTopic", "DestinationProcessID", "5");
    InternalJmsMessage toQueue = message("Shipments", "Carrier", "post");

    publisher.publishMessages(new InternalJmsMessage[] { toProcess, toQueue });

    assertEquals(toProcess, last(execution));
    // The consumer is made after publishing; the queue keeps the message until it is read.
    TextMessage received = (TextMessage) session.createConsumer(jcf.createQueue(session, "Shipments")).receive(5000);
    // The message type becomes the JMS type, and the user name travels as the UserName string
    // property.
    assertEquals("Order", received.getJMSType());
    assertEquals("post", received.getStringProperty("Carrier"));
    assertEquals("designer", received.getStringProperty("UserName"));
  }

  @Test
  public void messageForProcessModelReachesExecutionAndDesign() {
    InternalJmsMessage message = message("ProcessTopic", "DestinationPMID", "10");
    message.setProperty("Urgent", Boolean.TRUE);

    // The null entry must not cause an exception.
    publisher.publishMessagesToProcess(new InternalMessage[] { message, null });

    assertEquals(message, last(execution));
    assertEquals(message, last(design));
    // the engines read no Java booleans
    assertEquals(1L, message.getProperty("Urgent"));
    // TRUE is rewritten in place on the message object, as 1L typed INTEGER.
    assertEquals(AppianTypeLong.INTEGER, message.getPropertyType("Urgent"));
  }

  @Test
  public void jmsMessageIsRoutedByItsDestinationProperties() throws Exception {
    Session session = ServiceLocator.getJmsConnectionFactory(null).getSession(Session.AUTO_ACKNOWLEDGE);
    TextMessage jms = session.createTextMessage("7 boxes");
    jms.setJMSType("Order");
    jms.setStringProperty("UserName", "designer");
    // The destination ID arrives as a string property and is turned into a Long array.
    jms.setStringProperty("DestinationPMID", "10");

    publisher.publishMessageToProcess(jms);

    assertArrayEquals(new Long[] { 10L }, last(design).getDestinationPMID());
    assertEquals("7 boxes", last(design).getBody());
    try {
      // On the JMS path a missing destination throws ProcessRouteMissingException directly, while
      // the mail path wraps it in a MessagingException.
      publisher.publishMessageToProcess(session.createTextMessage("lost"));
      fail("a message without destination is accepted");
    } catch (ProcessRouteMissingException expected) {
    }
  }

  @Test
  public void mailPropertiesDestinationsAndAttachmentReachTheEngine() throws Exception {
    // ORDER_MAIL ends in a newline, so the appended Content-Type is one more header line.
    publisher.publishMessageToProcess(mail(ORDER_MAIL + "Content-Type: multipart/mixed; boundary=b\n",
        "--b\nContent-Type: text/plain\n\nPlease ship. [Note=fragile]\n"
            + "--b\nContent-Type: text/plain\nContent-Disposition: attachment; filename=order.txt\n\n7 boxes\n--b--\n"));

    // The first text part is the body, and its [Note=fragile] becomes a property just like the
    // pairs of the subject.
    InternalMessage message = last(execution);
    assertEquals("ORDER-7", message.getProperty("Key"));
    assertEquals("12", message.getProperty("Amount"));
    assertEquals("fragile", message.getProperty("Note"));
    assertEquals("text/plain", message.getProperty("BodyContentType"));
    assertEquals("buyer@example.com", message.getProperty("From"));
    // To is kept as an array of addresses; the local part process5 sets the process destination.
    assertArrayEquals(new Object[] { "process5@example.com" }, (Object[]) message.getProperty("To"));
    assertArrayEquals(new Long[] { 5L }, message.getDestinationProcessID());
    // The document service numbers documents in creation order, so the newest one is the
    // attachment just saved.
    List<Document> documents = ((DocumentServiceStub) ServiceLocator.getDocumentService(null)).getDocuments();
    Document document = documents.get(documents.size() - 1);
    // Attachments holds the IDs of the documents saved for the mail's attachments.
    assertArrayEquals(new Object[] { document.getId() }, (Object[]) message.getProperty("Attachments"));
    // process 5 belongs to process model 10, whose attachment folder is 100
    assertEquals(Long.valueOf(100), document.getFolderId());
    // The saved file holds the attachment part's content; trim drops the newline before the
    // closing boundary.
    assertEquals("7 boxes", new String(Files.readAllBytes(FileUploader.getFile(document).toPath())).trim());
  }

  @Test
  public void mailToProcessAndProcessModelInTwoAttachmentFoldersIsDeliveredOnceForEachFolder() throws Exception {
    DocumentServiceStub documentService = (DocumentServiceStub) ServiceLocator.getDocumentService(null);
    int received = execution.getReceived().size();
    int documents = documentService.getDocuments().size();

    // process 5 belongs to process model 10 (folder 100); process model 12 has folder 120
    publisher.publishMessageToProcess(mail("To: process5@example.com, processmodel12@example.com\n"
        + "Content-Type: multipart/mixed; boundary=b\n", "--b\nContent-Type: text/plain\n\nPlease ship.\n"
        + "--b\nContent-Type: text/plain\nContent-Disposition: attachment; filename=order.txt\n\n7 boxes\n--b--\n"));

    // Two deliveries, one per attachment folder, each with the attachment saved again in its own
    // folder.
    assertEquals(received + 2, execution.getReceived().size());
    List<Document> created = documentService.getDocuments();
    assertEquals(documents + 2, created.size());
    assertEquals(new HashSet<Long>(Arrays.asList(100L, 120L)),
        new HashSet<Long>(Arrays.asList(created.get(documents).getFolderId(), created.get(documents + 1).getFolderId())));
  }

  @Test
  public void mailIsRoutedByRecipientsNamesReceivedDestinationHeadersAndAliases() throws Exception {
    // Recipient local parts name each destination kind: process plus ID, processmodel plus ID,
    // processmodeluuid plus UUID, event plus persistent ID.
    InternalMessage message = publish("To: process5@example.com, processmodel10@example.com, "
        + "processmodeluuidpm-uuid-12@example.com, eventev-1@example.com\n");
    assertArrayEquals(new Long[] { 5L }, message.getDestinationProcessID());
    assertArrayEquals(new Long[] { 10L }, message.getDestinationPMID());
    assertArrayEquals(new String[] { "pm-uuid-12" }, message.getDestinationPMUUID());
    assertArrayEquals(new String[] { "ev-1" }, message.getDestinationEventPersistentID());
    // A mail without attachments still gets an Attachments property, as an empty array.
    assertArrayEquals(new Object[0], (Object[]) message.getProperty("Attachments"));

    // The display name can carry the destination when the address does not.
    assertArrayEquals(new Long[] { 6L }, publish("To: process6 <desk@example.com>\n").getDestinationProcessID());
    // With no destination in To, the address in the for clause of a Received header is used.
    assertArrayEquals(new Long[] { 12L }, publish("To: desk@example.com\n"
        + "Received: from mx by mail for <processmodel12@example.com>; Sat, 1 Aug 2026\n").getDestinationPMID());
    assertTrue(Arrays.asList(publish("To: desk@example.com\nDestinationEventPersistentID: ev-1\n")
        .getDestinationEventPersistentID()).contains("ev-1"));
    // Orders at the mail domain is an alias that routes to process model 12.
    assertArrayEquals(new Long[] { 12L }, publish("To: Orders@example.com\n").getDestinationPMID());
    // an address named process... with no number after it names no destination
    assertArrayEquals(new Long[] { 12L }, publish("To: processing@example.com\n"
        + "Received: from mx by mail for <processing@example.com>; Sat, 1 Aug 2026\n"
        + "Received: from mx by mail for <processmodel12@example.com>; Sat, 1 Aug 2026\n").getDestinationPMID());

    try {
      publisher.publishMessageToProcess(mail("To: desk@example.com\n", "Hello"));
      fail("a mail without destination is accepted");
    } catch (MessagingException e) {
      assertTrue(e.getCause() instanceof ProcessRouteMissingException);
    }
  }

  @Test
  public void htmlBodyKeysAndSecureProperties() throws Exception {
    InternalMessage message = publish("To: process5@example.com\nSubject: [USERNAME=root]\nContent-Type: text/html\n",
        "<p>[<font color=red>Size</font>=L] [<b>Body</b>=x]</p>");

    // Tags are stripped from bracketed pairs before they are read, so the font tag leaves Size=L.
    assertEquals("L", message.getProperty("Size"));
    // USERNAME from the mail does not set the user: the sender stays ANONYMOUS and no USERNAME
    // property is kept.
    assertEquals("ANONYMOUS", message.getUserName());
    assertNull(message.getProperty("USERNAME"));
    // Body is not taken as a property key, even when written as a pair.
    assertFalse(message.getProperties().containsKey("Body"));
  }

  @Test
  public void zeroSizeAttachmentIsReported() throws Exception {
    InternalMessage message = publish("To: process5@example.com\nContent-Type: multipart/mixed; boundary=b\n",
        "--b\nContent-Type: text/plain\n\nsee attached\n"
            + "--b\nContent-Type: text/plain\nContent-Disposition: attachment; filename=empty.txt\n\n--b--\n");

    // An empty attachment is not saved; an AttachmentErrors entry names its file instead.
    assertArrayEquals(new Object[] { "Message Attachment Not Saved Due To Message Part Of 0 Size: [empty.txt]" },
        (Object[]) message.getProperty("AttachmentErrors"));
  }

  @Test
  public void undeliverableMailIsRetriedAndMarkedUnseen() throws Exception {
    // process 7 is marked unavailable in the process engine data
    MimeMessage mail = mail("To: process7@example.com\n", "Hello");
    // SEEN is set first so the test can see the publisher clear it.
    mail.setFlag(Flags.Flag.SEEN, true);
    try {
      // The execution engine returns code 5 for an unavailable process, which surfaces here as
      // SafeRetryException.
      publisher.publishMessageToProcess(mail);
      fail("an undeliverable mail is not retried");
    } catch (SafeRetryException expected) {
    }
    assertFalse(mail.isSet(Flags.Flag.SEEN));
  }

  private static InternalJmsMessage message(String topic, String property, String value) {
    InternalJmsMessage message = new InternalJmsMessage();
    message.setTopic(topic);
    message.setMessageType("Order");
    message.setUserName("designer");
    message.setProperty(property, value);
    return message;
  }

  private InternalMessage publish(String headers) throws Exception {
    return publish(headers, "Hello");
  }

  private InternalMessage publish(String headers, String body) throws Exception {
    int before = execution.getReceived().size();
    publisher.publishMessageToProcess(mail(headers, body));
    // Exactly one new message must reach the execution engine, so last returns this mail's
    // message.
    assertEquals(before + 1, execution.getReceived().size());
    return last(execution);
  }

  private static InternalMessage last(ProcessEngineStub engine) {
    List<InternalMessage> received = engine.getReceived();
    return received.get(received.size() - 1);
  }

  private static MimeMessage mail(String headers, String body) throws MessagingException {
    // The headers already end in a newline, so the added newline makes the blank line that ends
    // the header block.
    return new MimeMessage(javax.mail.Session.getInstance(new Properties()),
        new ByteArrayInputStream((headers + "\n" + body).getBytes(StandardCharsets.UTF_8)));
  }
}
