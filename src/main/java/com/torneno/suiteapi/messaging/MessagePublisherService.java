package com.torneno.suiteapi.messaging;

import com.torneno.messaging.ProcessRouteMissingException;
import com.torneno.services.ServiceContext;

import java.util.List;

import javax.jms.JMSException;
import javax.mail.MessagingException;
import javax.naming.NamingException;

/**
 * Publishes messages and e-mails to the process engines, and other messages to JMS queues.
 */
public interface MessagePublisherService {
  /**
   * Messages for the process topic go to the process engines, the others to the JMS queue named by
   * their topic.
   */
  void publishMessage(InternalJmsMessage message) throws NamingException, JMSException, InvalidJMSDestinationException;

  void publishMessages(InternalJmsMessage[] messages) throws NamingException, JMSException,
      InvalidJMSDestinationException;

  void publishMessageToProcess(InternalMessage message);

  void publishMessagesToProcess(InternalMessage[] messages);

  /**
   * ProcessRouteMissingException is thrown when the message names no process, process model or
   * event.
   */
  void publishMessageToProcess(javax.jms.Message message) throws JMSException, InvalidJMSDestinationException,
      ProcessRouteMissingException;

  /**
   * Routes an e-mail to processes, process models or events, with its attachments saved as documents.
   */
  void publishMessageToProcess(javax.mail.Message mail) throws MessagingException, ProcessRouteMissingException;

  void publishMessageToJms(InternalJmsMessage message) throws NamingException, JMSException,
      InvalidJMSDestinationException;

  /**
   * Same as the array overload, for a list.
   */
  void publishMessagesToJms(List<InternalJmsMessage> messages) throws NamingException, JMSException,
      InvalidJMSDestinationException;

  void publishMessagesToJms(InternalJmsMessage[] messages) throws NamingException, JMSException,
      InvalidJMSDestinationException;

  /**
   * The context the publisher acts in for the calls after it.
   */
  void setServiceContext(ServiceContext serviceContext);
}
