package com.torneno.example;

import com.torneno.cache.persist.TransientTopic;
import com.torneno.messaging.MessagePublisherServiceImpl;
import com.torneno.messaging.TransientTopicHeartbeat;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.messaging.InternalJmsMessage;
import com.torneno.suiteapi.messaging.InternalMessage;
import com.torneno.suiteapi.messaging.JmsConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The caller's part: publishes an e-mail with an attachment and a message through a JMS queue to
 * the process engines, and runs the TransientTopic heartbeat for a few seconds. The engine and
 * document store stand-ins log what they receive.
 */
public class MessagingExample {
  public static void main(String[] args) throws Exception {
    // The publisher acts with the administrator service context, the same context the JMS factory
    // lookups below use.
    MessagePublisherServiceImpl publisher = new MessagePublisherServiceImpl();
    publisher.setServiceContext(ServiceLocator.getAdministratorServiceContext());

    // An e-mail to process 5 (and to process 99, which the engines do not know) with one attachment
    javax.mail.Session mailSession = javax.mail.Session.getInstance(new Properties());
    MimeMessage mail = new MimeMessage(mailSession);
    mail.setFrom(new InternetAddress("buyer@example.com"));
    mail.setRecipients(javax.mail.Message.RecipientType.TO, "process5@example.com, process99@example.com");
    mail.setSubject("[ORDER-7] new order [Amount=12]");
    MimeBodyPart text = new MimeBodyPart();
    text.setText("Please ship. [Note=fragile]");
    MimeBodyPart attachment = new MimeBodyPart();
    attachment.setText("7 boxes of tea");
    attachment.setFileName("order.txt");
    mail.setContent(new MimeMultipart(text, attachment));
    // Writing the mail out and parsing it back hands the publisher a message read from bytes, as a
    // received mail would be, with the headers that writeTo sets on saving.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    mail.writeTo(bytes);
    publisher.publishMessageToProcess(new MimeMessage(mailSession, new ByteArrayInputStream(bytes.toByteArray())));

    // A message through the JMS queue Orders, handed on to the process engines when received
    InternalJmsMessage order = new InternalJmsMessage();
    order.setTopic("Orders");
    order.setMessageType("Order");
    order.setUserName("designer");
    order.setBody("7 boxes of tea");
    order.setProperty("DestinationPMID", InternalMessage.processModelIds(new Long[] { 10L }));
    publisher.publishMessage(order);
    JmsConnectionFactory jcf = ServiceLocator.getJmsConnectionFactory(ServiceLocator.getAdministratorServiceContext());
    // The session sits on a pooled connection and is closed after one receive, while the
    // connection itself stays in the pool.
    Session session = jcf.getSession(Session.AUTO_ACKNOWLEDGE);
    // receive waits at most 5000 ms and returns null when nothing has arrived by then.
    Message received = session.createConsumer(jcf.createQueue(session, "Orders")).receive(5000);
    session.close();
    publisher.publishMessageToProcess(received);

    // The heartbeat, acknowledged through the TransientTopic listener
    TransientTopicHeartbeat heartbeat = new TransientTopicHeartbeat();
    // The listener must be added before start, because it hears only entries put after it
    // subscribes.
    TransientTopic.addListener(heartbeat::message);
    heartbeat.start();
    Thread.sleep(8000);
    heartbeat.cancel();
    // The exit is explicit, since the listener's session and its connection are left open.
    System.exit(0);
  }
}
