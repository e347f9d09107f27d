/*
 * Turns internal messages and received e-mail into deliveries, either to the process engines (the
 * execution service, then the design service) or to JMS queues. publishMessages splits a batch by
 * topic. The process path prunes null entries, hands the batch to the execution service, then
 * sends the entries marked for all servers to the design service, and throws SafeRetryException
 * when a service reports that delivery must be retried. The e-mail path copies the subject, body
 * and headers into an InternalJmsMessage and works out destinations from recipients, Received
 * headers, destination headers or configured aliases. It then saves attachments as documents in
 * each destination's folder and publishes one message per folder, or a single message when there
 * are no attachments. The service context from setServiceContext is shared by the JMS and
 * process-service lookups, and the lazily built set of protected property names is shared by every
 * property copy.
 */
package com.torneno.messaging;

import com.torneno.ac.FileUploader;
import com.torneno.ap2.mail.MailHandlerConfiguration;
import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.messaging.InternalJmsMessage;
import com.torneno.suiteapi.messaging.InternalMessage;
import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;
import com.torneno.suiteapi.messaging.JmsConfiguration;
import com.torneno.suiteapi.messaging.JmsConnectionFactory;
import com.torneno.suiteapi.messaging.MessagePublisherService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.exceptions.InvalidProcessException;
import com.torneno.type.AppianTypeLong;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The only instance state is the JMS configuration fixed at construction, the service context and
 * the lazily built protected-name set; every value that belongs to a single message or mail lives
 * in local variables.
 */
public class MessagePublisherServiceImpl implements MessagePublisherService
{

  private static final Logger LOG = Logger.getLogger(MessagePublisherServiceImpl.class);

  /**
   * Timestamp pattern added to saved attachment names: eight date digits, an underscore, then nine
   * digits of hour, minute, second and millisecond, 18 characters in all.
   */
  private static final String DATE_FORMAT = "yyyyMMdd_HHmmssSSS";
  /**
   * Property that copyPropertiesFromHeader reads back after copying headers, so it is present
   * whenever an Importance header was sent.
   */
  private static final String IMPORTANCE = "Importance";
  /**
   * Prefix for the combined To, Cc and Bcc list, giving the properties Recipients,
   * RecipientsEmails and RecipientsNames.
   */
  private static final String RECIPIENTS = "Recipients";

  private static final String ATTACHED_MESSAGE_CONTENT_TYPE = "message/rfc822";

  /**
   * Names of the message properties written from the attachment and body scan and from the body
   * extraction.
   */
  private static final String ATTACHMENT_ERRORS_MESSAGE_PROPERTY_KEY = "AttachmentErrors";
  private static final String BODY_CONTENT_TYPE_MESSAGE_PROPERTY_KEY = "BodyContentType";
  private static final String BODIES_MESSAGE_PROPERTY_KEY = "Bodies";
  private static final String BODY_CONTENT_TYPES_MESSAGE_PROPERTY_KEY = "BodyTypes";

  private static final String HTML_CONTENT_TYPE = "text/html";
  private static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
  /**
   * Content type whose presence ends the search for a body part in extractBody; a part typed
   * text/plain stops the scan at once.
   */
  private static String defaultContentType = PLAIN_TEXT_CONTENT_TYPE;

  /**
   * Recipient and routing prefixes; each is a prefix of the next ("process" of "processmodel",
   * which is a prefix of "processmodeluuid"), so code that tests them must tell the longer forms
   * apart before it takes the shorter one.
   */
  private static final String RECEIVE_PROCESS_KEY = "process";
  private static final String RECEIVE_PROCESS_MODEL_KEY = "processmodel";
  private static final String RECEIVE_PROCESS_MODEL_UUID_KEY = "processmodeluuid";
  private static final String RECEIVE_EVENT_KEY = "event";

  /**
   * Context used to look up the JMS connection factory and the process services for publishing;
   * getFolderMaps uses the administrator context instead.
   */
  private ServiceContext _serviceContext;
  /**
   * Upper-case property names that mail content may not set; null until copyProperty first needs
   * it.
   */
  private Set<String> secureProperties = null;
  /**
   * Supplies the process topic that decides which published messages go to the process engines
   * instead of JMS.
   */
  private final JmsConfiguration config;

  private static final int MAX_WARN_TEXT_LENGTH = 40;

  /**
   * Reads the JMS configuration from the configuration factory, so the instance depends on that
   * factory being ready when it is created.
   */
  public MessagePublisherServiceImpl()
  {
    this((JmsConfiguration) ConfigurationFactory.getConfiguration(JmsConfiguration.class));
  }

  public MessagePublisherServiceImpl(JmsConfiguration config)
  {
    this.config = config;
  }

  /**
   * Goes through the same topic split as a batch, so a single message on the process topic never
   * reaches JMS.
   */
  public void publishMessage(InternalJmsMessage message) throws NamingException, JMSException,
      InvalidJMSDestinationException
  {
    publishMessages(new InternalJmsMessage[] { message });
  }

  /**
   * A null batch is ignored. The process batch is sent first and may be empty, which
   * publishMessagesToProcess returns from at once. A SafeRetryException from the process path
   * therefore stops the JMS messages from being sent. Messages whose topic is null or differs from
   * the process topic take the JMS path.
   */
  public void publishMessages(InternalJmsMessage[] messages) throws NamingException, JMSException,
      InvalidJMSDestinationException
  {
    if (messages == null) return;

    ArrayList<InternalJmsMessage> processMessages = new ArrayList<InternalJmsMessage>();
    ArrayList<InternalJmsMessage> otherMessages = new ArrayList<InternalJmsMessage>();
    for (int i = 0; i < messages.length; i++)
    {
      // The configured topic is the receiver of equals, so a message with a null topic counts as a
      // non-process message.
      if (config.getProcessTopic().equals(messages[i].getTopic()))
      {
        processMessages.add(messages[i]);
      }
      else
      {
        otherMessages.add(messages[i]);
      }
    }

    publishMessagesToProcess(processMessages);
    if (otherMessages.size() > 0)
    {
      publishMessagesToJms(otherMessages);
    }
  }

  /**
   * Wraps one message in an array so that it gets the same null pruning, result-code handling and
   * design-service forwarding as a batch.
   */
  public void publishMessageToProcess(InternalMessage message)
  {
    publishMessagesToProcess(new InternalMessage[] { message });
  }

  private void publishMessagesToProcess(List<InternalJmsMessage> messages)
  {
    // Converts the list of routed process-topic messages to the array overload, which handles an
    // empty list by returning.
    publishMessagesToProcess(messages.toArray(new InternalJmsMessage[0]));
  }

  /**
   * Wraps the raw JMS message in an InternalMessage before it goes down the process path.
   */
  public void publishMessageToProcess(Message message) throws JMSException,
      InvalidJMSDestinationException, ProcessRouteMissingException
  {
    publishMessageToProcess(new InternalMessage(message));
  }

  /**
   * Messages first go to the execution service. Only those for which shouldGoToAllServers holds
   * are then sent to the design service. Result codes come back in the order of the messages sent.
   * Codes 1 to 4 are only logged, while code 5 throws SafeRetryException and ends the call.
   */
  public void publishMessagesToProcess(InternalMessage[] messages)
  {
    if (messages == null || messages.length == 0) return;

    // Cache the logging levels
    boolean isInfoEnabled = LOG.isInfoEnabled();
    // The log levels are read once, so every log decision in the batch uses the same setting.
    boolean isDebugEnabled = LOG.isDebugEnabled();

    if (isDebugEnabled)
    {
      LOG.debug("publishing " + messages.length + " message(s) to Process Execution");
    }

    if (messages.length > 0)
    {
      // Externalize the boolean properties of the messages and note any null messages
      boolean nullMessageExists = false;
      for (int i = 0; i < messages.length; i++)
      {
        if (messages[i] != null)
        {
          // Boolean properties are externalized on every non-null message before any service sees
          // it.
          messages[i].externalizeBooleanProperties();
        }
        else
        {
          nullMessageExists = true;
        }
      }

      // Prune all the null messages out before sending...
      if (nullMessageExists)
      {
        // A LinkedList copy is needed because the list from Arrays.asList has a fixed size, and
        // remove on it would throw UnsupportedOperationException.
        List<InternalMessage> messagesArrayList = new LinkedList<InternalMessage>(Arrays.asList(messages));
        for (int i = 0; i < messagesArrayList.size(); i++)
        {
          if (messagesArrayList.get(i) == null)
          {
            messagesArrayList.remove(i);
            // Stepping back rechecks the element that has just shifted into slot i. For [a, null,
            // null, b], i=1 removes a null, i returns to 0 and moves on to 1, which removes the
            // second null and leaves [a, b].
            i--;
          }
        }
        // Later result codes are matched by index against this pruned array, not against the
        // caller's array.
        messages = messagesArrayList.toArray(new InternalMessage[0]);
      }

      // Send the messages to all of the process execution servers...
      int[] resultCodes = getExecutionService().handleMessages(messages);
      // Code i belongs to message i of the pruned array. If a code has no matching message, it is
      // logged without message details.
      if (resultCodes != null)
      {
        for (int i = 0; i < resultCodes.length; i++)
        {
          int resultCode = resultCodes[i];
          InternalMessage message = (messages != null && i < messages.length) ? messages[i] : null;

          // A code outside 1 to 5 (such as 0) is not logged here. Code 5 throws at once, so any
          // later codes and the design-service step are skipped for the whole batch.
          switch (resultCode)
          {
          case 1:
            LOG.error(logMessage("Message rejected due to missing MessageType/JMSType", message));
            break;
          case 2:
            LOG.error(logMessage("Message rejected due to invalid UserName", message));
            break;
          case 3:
            LOG.error(logMessage("Message rejected due to missing Destination", message));
            break;
          case 4:
            LOG.info(logMessage("Ignored duplicate message", message));
            break;
          case 5:
            LOG.info(logMessage("Cannot deliver messages to all engines: will be retried", message));
            throw new SafeRetryException("Cannot deliver messages to engines: will be retried");
          }
        }

        if (isInfoEnabled)
        {
          // Writes a second, shorter info line for each coded message, as well as the error or
          // info line above.
          logResultCodes(messages, resultCodes);
        }
      }

      if (isDebugEnabled)
      {
        LOG.debug("published " + (messages != null ? messages.length : "null") + " message(s) to Process Execution");
      }

      if (messages == null || messages.length == 0) return;
      if (isDebugEnabled)
      {
        LOG.debug("publishing " + messages.length + " message(s) to Process Design");
      }

      // Now, send the messages meant for all servers to the Process Design service...
      List<InternalMessage> messagesForAllServers = new ArrayList<InternalMessage>();
      for (int i = 0; i < messages.length; i++)
      {
        // Only these messages are forwarded to the design service; if none qualify, the design
        // step is skipped.
        if (messages[i].shouldGoToAllServers())
        {
          messagesForAllServers.add(messages[i]);
        }
      }

      InternalMessage[] messageArray = messagesForAllServers.toArray(new InternalMessage[0]);
      if (messageArray != null && messageArray.length > 0)
      {
        // The design service's codes are handled the same way. A code 5 here throws after the
        // execution service has already accepted the batch.
        resultCodes = getDesignService().handleMessages(messageArray);
        if (resultCodes != null)
        {
          for (int i = 0; i < resultCodes.length; i++)
          {
            int resultCode = resultCodes[i];
            InternalMessage message = (messageArray != null && i < messageArray.length) ? messageArray[i] : null;

            switch (resultCode)
            {
            case 1:
              LOG.error(logMessage("Message rejected due to missing MessageType/JMSType", message));
              break;
            case 2:
              LOG.error(logMessage("Message rejected due to invalid UserName", message));
              break;
            case 3:
              LOG.error(logMessage("Message rejected due to missing Destination", message));
              break;
            case 4:
              LOG.info(logMessage("Ignored duplicate message", message));
              break;
            case 5:
              LOG.info(logMessage("Cannot deliver messages to all engines: will be retried", message));
              throw new SafeRetryException("Cannot deliver messages to engines: will be retried");
            }
          }
        }

        if (isInfoEnabled)
        {
          logResultCodes(messageArray, resultCodes);
        }
      }

      if (isDebugEnabled)
      {
        LOG.debug("published " + (messageArray != null ? String.valueOf(messageArray.length) : "null")
            + " message(s) to Process Design");
      }
    }
  }

  /**
   * Builds "text [ID=..., JMSMessageID=..., MessageType=..., ...]". ID and JMSMessageID appear
   * only when present, and the destination arrays are printed with Arrays.toString. If a getter
   * throws part way through, the fields gathered so far are still returned in the brackets.
   */
  private String logMessage(String text, InternalMessage msg)
  {
    if (msg == null)
    {
      return text;
    }

    StringBuilder msgInfo = new StringBuilder();
    try
    {
      Long messageId = msg.getId();
      if (messageId != null)
      {
        msgInfo.append("ID=").append(messageId).append(", ");
      }
      Object jmsMessageId = msg.getProperty("JMSMessageID");
      if (jmsMessageId != null)
      {
        msgInfo.append("JMSMessageID=").append(jmsMessageId).append(", ");
      }
      msgInfo.append("MessageType=").append(msg.getMessageType()).append(", ");
      msgInfo.append("UserName=").append(msg.getUserName()).append(", ");
      msgInfo.append("DestinationPMUUID=").append(Arrays.toString(msg.getDestinationPMUUID())).append(", ");
      msgInfo.append("DestinationPMID=").append(Arrays.toString(msg.getDestinationPMID())).append(", ");
      msgInfo.append("DestinationProcessID=").append(Arrays.toString(msg.getDestinationProcessID())).append(", ");
      msgInfo.append("DestinationEventPersistentID=").append(Arrays.toString(msg.getDestinationEventPersistentID()));
    }
    catch (Exception e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Could not get message info for log. msg=" + msg, e);
      }
    }
    return text + " [" + msgInfo + "]";
  }

  /**
   * Codes are taken to line up with the messages by index. Codes 1 to 5 each log the message id,
   * and any other code is skipped.
   */
  private void logResultCodes(InternalMessage[] messages, int[] resultCodes)
  {
    for (int i = 0; i < resultCodes.length; i++)
    {
      switch (resultCodes[i])
      {
      case 1:
        LOG.info("JMS Type not provided for message.  id= " + messages[i].getId());
        break;
      case 2:
        LOG.info("Invalid username provided for message. id=" + messages[i].getId());
        break;
      case 3:
        LOG.info("Destination not provided for message. id=" + messages[i].getId());
        break;
      case 4:
        LOG.info("Duplicate message on execution server. id=" + messages[i].getId());
        break;
      case 5:
        LOG.info("Message could not be delivered. id=" + messages[i].getId());
        break;
      default:
        // do nothing.
      }
    }
  }

  /**
   * Sends a one-element batch, so the single message still gets its own session and commit.
   */
  public void publishMessageToJms(InternalJmsMessage message) throws NamingException, JMSException,
      InvalidJMSDestinationException
  {
    publishMessagesToJms(new InternalJmsMessage[] { message });
  }

  public void publishMessagesToJms(List<InternalJmsMessage> messages) throws NamingException, JMSException,
      InvalidJMSDestinationException
  {
    publishMessagesToJms(messages.toArray(new InternalJmsMessage[0]));
  }

  /**
   * One AUTO_ACKNOWLEDGE session carries the whole batch. For each message, a queue named by the
   * message topic gets a fresh producer and a TextMessage that the message populates. The producer
   * is closed after each send, and the session is closed however the loop ends.
   */
  public void publishMessagesToJms(InternalJmsMessage[] messages) throws NamingException, JMSException,
      InvalidJMSDestinationException
  {
    // An empty batch returns before any connection factory or session is obtained.
    if (messages.length == 0)
    {
      return;
    }

    boolean isDebugEnabled = LOG.isDebugEnabled();

    if (isDebugEnabled)
    {
      LOG.debug("publishMessagesToJms: publishing " + messages.length + " message(s) to JMS");
    }

    // get JMS wrapper
    JmsConnectionFactory jcf = ServiceLocator.getJmsConnectionFactory(_serviceContext);

    if (isDebugEnabled)
    {
      LOG.debug("publishMessagesToJms: JmsConnectionFactory=" + jcf);
    }

    Session session = null;

    try
    {
      // If getSession throws, session stays null and the finally block has nothing to close.
      session = jcf.getSession(Session.AUTO_ACKNOWLEDGE);

      if (isDebugEnabled)
      {
        LOG.debug("publishMessagesToJms: Session=" + session);
      }

      for (int i = 0; i < messages.length; ++i)
      {
        InternalJmsMessage message = messages[i];

        if (isDebugEnabled)
        {
          LOG.debug("publishMessagesToJms: Message[" + i + "]=" + message);
        }

        String queueName = message.getTopic();

        if (isDebugEnabled)
        {
          LOG.debug("publishMessagesToJms: .topice=" + queueName);
        }

        // The queue is resolved separately for each message, so one batch can hold messages for
        // different topics.
        Destination queue = jcf.createQueue(session, queueName);

        if (isDebugEnabled)
        {
          LOG.debug("publishMessagesToJms: JmsConnectionFactory.createQueue=" + queue);
        }

        MessageProducer producer = null;

        try
        {
          producer = session.createProducer(queue);

          if (isDebugEnabled)
          {
            LOG.debug("publishMessagesToJms: Session.createProducer=" + producer);
          }

          TextMessage textMessage = session.createTextMessage();

          if (isDebugEnabled)
          {
            LOG.debug("publishMessagesToJms: Session.createTextMessage=" + textMessage);
          }

          // The message fills the TextMessage and returns what is sent, which need not be the same
          // object as textMessage.
          Message jmsMessage = message.populateJavaxJmsMessage(textMessage);
          if (isDebugEnabled)
          {
            LOG.debug("publishMessagesToJms: Message.populateJavaxJmsMessage=" + jmsMessage);
          }

          producer.send(jmsMessage);

          if (isDebugEnabled)
          {
            LOG.debug("publishMessagesToJms: MessageProducer.send successful.");
          }
        }
        finally
        {
          if (producer != null)
          {
            // The producer is closed even when send throws, so a failing message does not leave
            // producers open while the exception leaves the batch.
            producer.close();
          }
        }
      }

      // Commit once for the whole batch of messages
      if (session.getTransacted())
      {
        // In a transacted session nothing is delivered until this commit. A failure before it
        // closes the session without committing, and under JMS semantics closing a transacted
        // session rolls the work back.
        session.commit();
      }
    }
    finally
    {
      if (session != null)
      {
        session.close();
      }
    }
  }

  /**
   * The stored context is what the JMS connection factory and the process services are looked up
   * with in later publishing calls.
   */
  public void setServiceContext(ServiceContext serviceContext)
  {
    _serviceContext = serviceContext;
  }

  private ProcessExecutionService getExecutionService()
  {
    return ServiceLocator.getProcessExecutionService(_serviceContext);
  }

  private ProcessDesignService getDesignService()
  {
    return ServiceLocator.getProcessDesignService(_serviceContext);
  }

  /**
   * Builds the message step by step: subject, body content type and body, then header properties,
   * then the process topic and the ANONYMOUS user, and finally destinations, attachments and
   * publishing. Steps that run later overwrite properties of the same name set earlier. A
   * SafeRetryException clears the SEEN flag and is rethrown; other exceptions come back wrapped in
   * a MessagingException.
   */
  public void publishMessageToProcess(javax.mail.Message mail) throws MessagingException,
      ProcessRouteMissingException
  {
    try
    {

      boolean isInfoEnabled = LOG.isInfoEnabled();
      if (isInfoEnabled)
      {
        LOG.info("Servicing E-Mail: " + mail);
      }

      InternalJmsMessage internalJmsMessage = new InternalJmsMessage();
      internalJmsMessage.setMessageType("Email");

      // Stays empty when getSubject throws. When getSubject returns null, subject processing does
      // nothing. The subject is read before this method sets BodyContentType, so its bracket
      // properties are parsed as plain text.
      String subject = "";
      try
      {
        subject = mail.getSubject();
      }
      catch (Exception e)
      {
        LOG.warn("Unable to process subject", e);
      }

      // The Subject is processed before the Body
      processSubject(mail, internalJmsMessage, subject);

      String bodyContentType = null;
      String body = null;

      try
      {
        try
        {
          bodyContentType = mail.getContentType();
          // The multipart path of extractBody writes a BodyContentType of its own. The statements
          // below then replace it with the mail's full Content-Type, and that value is what the
          // HTML check in processBody reads.
          body = extractBody(mail, internalJmsMessage);
        }
        catch (Exception e)
        {
          // A failure here leaves body null, so processBody is skipped, but the subject properties
          // and the steps after this one still run.
          LOG.warn("Unable to extract body of type '" + bodyContentType + "', body '" + body + "'", e);
        }
        if (bodyContentType != null)
        {
          internalJmsMessage.setProperty(BODY_CONTENT_TYPE_MESSAGE_PROPERTY_KEY, bodyContentType);
        }
        else
        {
          internalJmsMessage.setProperty(BODY_CONTENT_TYPE_MESSAGE_PROPERTY_KEY, "");
        }

        if (body != null)
        {
          processBody(mail, internalJmsMessage, body);
        }

      }
      catch (Exception e)
      {
        LOG.warn("Unable to process body of type '" + bodyContentType + "', body '" + body + "'", e);
      }

      // Runs after the subject and body, so a header that maps to the same property name replaces
      // what the subject or body set.
      processHeader(mail, internalJmsMessage);

      internalJmsMessage.setTopic(config.getProcessTopic());
      // Set after the headers are copied, so no header can change the topic or user of the
      // published message.
      internalJmsMessage.setUserName("ANONYMOUS");
      processAttachmentsAndPublishMessage(mail, internalJmsMessage);

    }
    catch (SafeRetryException sre)
    {
      LOG.error("Could not process received email", sre);

      // If this request is being retried, the e-mail must be marked unseen
      if (mail.isSet(Flags.Flag.SEEN))
      {
        // The SEEN flag is only cleared when it is set; SafeRetryException is then rethrown
        // unwrapped.
        mail.setFlag(Flags.Flag.SEEN, false);
      }

      throw sre;
    }
    catch (Exception e)
    {
      // The cause's text is preferred for the BODYSTRUCTURE check. When no text is available at
      // all, the failure is not logged, but it is still wrapped and thrown. A
      // ProcessRouteMissingException from a later step is also caught here and rethrown inside the
      // MessagingException.
      String messageCause = "";
      Throwable cause = e.getCause();
      if (cause != null)
      {
        messageCause = cause.getMessage();
      }
      else
      {
        messageCause = e.getMessage();
      }

      // BODYSTRUCTURE failures are not logged
      if (messageCause != null && !messageCause.contains("BODYSTRUCTURE"))
      {
        LOG.error("Could not process received email", e);
      }
      throw new MessagingException("Message could not be sent", e);
    }
    catch (Error e)
    {
      // Errors are only logged and rethrown, so the SEEN flag is kept for them.
      LOG.error("Could not process received email", e);
      throw e;
    }

  }

  /**
   * Returns the index of the first '@' at or after index, or -1. For "for processmodel12@host"
   * with index 5, it returns 18, and substring(4, 18) gives "processmodel12".
   */
  private static int terminal(String receiver, int index)
  {
    int term = -1;
    int indexAt = receiver.indexOf('@', index);
    if (indexAt >= 0)
    {
      term = indexAt;
    }
    return term;
  }

  /**
   * Collects destinations from five sources in turn: recipient local parts or personal names, then
   * Received headers (only if the recipients gave nothing), then destination properties copied
   * from headers, then configured aliases (only if all sources so far are empty), then the
   * destination headers read directly. It throws ProcessRouteMissingException when no destination
   * remains. Otherwise it extracts bodies and attachments and publishes.
   */
  private void processAttachmentsAndPublishMessage(javax.mail.Message mail, InternalJmsMessage internalJmsMessage)
      throws MessagingException, JMSException, InvalidJMSDestinationException, NamingException,
      ProcessRouteMissingException
  {

    // Each list gathers one kind of destination, and every later source appends to it.
    List<Long> processId = new ArrayList<Long>();
    List<Long> processModelId = new ArrayList<Long>();
    List<String> processModelUuid = new ArrayList<String>();
    List<String> eventUuid = new ArrayList<String>();

    // Try to determine the process/process model/event from the recipients of the message
    try
    {
      Address[] addresses = mail.getAllRecipients();
      if (addresses != null)
      {
        for (Address address : addresses)
        {
          String receiver = null;
          String compare = null;
          String personal = null;

          if (address instanceof InternetAddress)
          {
            InternetAddress inetAddress = (InternetAddress) address;
            personal = inetAddress.getPersonal();
            receiver = inetAddress.getAddress();
            if (receiver == null)
            {
              continue;
            }

            // Only the local part before '@' is matched; for a non-Internet address the whole
            // toString value is used.
            int index = receiver.indexOf('@');
            if (index >= 0)
            {
              receiver = receiver.substring(0, index);
            }
          }
          else
          {
            receiver = address.toString();
            if (receiver == null)
            {
              continue;
            }
          }

          // at this point receiver is expected to be a String *without having an @ sign --> lowercase it
          compare = receiver.toLowerCase();
          // Prefix tests run on the lower-cased copy, while the value is cut from the original
          // text. For example, "processModel42" gives process model id 42, "process7" gives
          // process id 7, and "processModelUuidAbC" keeps "AbC" with its case. "processor" matches
          // only "process", and addNumber drops "or".
          if (compare.startsWith(RECEIVE_PROCESS_KEY))
          {
            if (compare.startsWith(RECEIVE_PROCESS_MODEL_KEY))
            {
              if (compare.startsWith(RECEIVE_PROCESS_MODEL_UUID_KEY))
              {
                // RelativeUUID arguments are case-sensitive
                processModelUuid.add(receiver.substring(RECEIVE_PROCESS_MODEL_UUID_KEY.length()));
              }
              else
              {
                // a number --> word-preserved case is OK
                addNumber(processModelId, receiver.substring(RECEIVE_PROCESS_MODEL_KEY.length()));
              }
            }
            else
            {
              // a number --> word-preserved case is OK
              addNumber(processId, receiver.substring(RECEIVE_PROCESS_KEY.length()));
            }
          }
          else if (compare.startsWith(RECEIVE_EVENT_KEY))
          {
            // RelativeUUID arguments are case-sensitive
            eventUuid.add(receiver.substring(RECEIVE_EVENT_KEY.length()));
          }
          else if (personal != null)
          {
            // See if we can determine the process/process model from the personal name
            compare = personal.toLowerCase();
            // Personal names are only tried when the local part matched no prefix. For example,
            // "Process 7" gives " 7", which addNumber trims to process id 7.
            if (compare.startsWith(RECEIVE_PROCESS_KEY))
            {
              if (compare.startsWith(RECEIVE_PROCESS_MODEL_KEY))
              {
                if (compare.startsWith(RECEIVE_PROCESS_MODEL_UUID_KEY))
                {
                  // RelativeUUID arguments are case-sensitive
                  processModelUuid.add(personal.substring(RECEIVE_PROCESS_MODEL_UUID_KEY.length()));
                }
                else
                {
                  // * a number --> word-preserved case is OK
                  addNumber(processModelId, personal.substring(RECEIVE_PROCESS_MODEL_KEY.length()));
                }
              }
              else
              {
                // * a number --> word-preserved case is OK
                addNumber(processId, personal.substring(RECEIVE_PROCESS_KEY.length()));
              }
            }
            else if (compare.startsWith(RECEIVE_EVENT_KEY))
            {
              // RelativeUUID arguments are case-sensitive
              eventUuid.add(personal.substring(RECEIVE_EVENT_KEY.length()));
            }
          }
        }
      }
    }
    catch (MessagingException e)
    {
      // Do nothing. Assume nobody cares if the process/process model/event could not be determined
    }

    // Try to determine the process/process model/event from the headers of the message
    if (processId.size() + processModelId.size() + processModelUuid.size() + eventUuid.size() == 0)
    {
      // Received headers are searched case-sensitively, only when the recipients gave nothing.
      // Only the first "process" in each header is taken, and "event" is looked for only when the
      // header has no "process". A match needs an '@' after it, and runs from the prefix up to
      // that '@'.
      String[] received = mail.getHeader("Received");
      if (received != null)
      {
        for (int i = 0; i < received.length; i++)
        {
          String receiver = received[i];
          int index = receiver.indexOf(RECEIVE_PROCESS_KEY);
          if (index >= 0)
          {
            int indexAt = terminal(receiver, index + 1);
            if (indexAt >= 0)
            {
              String substring = receiver.substring(index, indexAt);
              // The tests go from the longest prefix to the shortest, which matches the nested
              // order used for recipients.
              if (substring.startsWith(RECEIVE_PROCESS_MODEL_UUID_KEY))
              {
                // RelativeUUID arguments are case-sensitive
                processModelUuid.add(substring.substring(RECEIVE_PROCESS_MODEL_UUID_KEY.length()));
              }
              else if (substring.startsWith(RECEIVE_PROCESS_MODEL_KEY))
              {
                // a number --> word-preserved case is OK
                addNumber(processModelId, substring.substring(RECEIVE_PROCESS_MODEL_KEY.length()));
              }
              else
              {
                // a number --> word-preserved case is OK
                addNumber(processId, substring.substring(RECEIVE_PROCESS_KEY.length()));
              }
            }
          }
          else
          {
            index = receiver.indexOf(RECEIVE_EVENT_KEY);
            if (index >= 0)
            {
              int indexAt = terminal(receiver, index + 1);
              if (indexAt >= 0)
              {
                String substring = receiver.substring(index, indexAt);
                // RelativeUUID arguments are case-sensitive
                eventUuid.add(substring.substring(RECEIVE_EVENT_KEY.length()));
              }
            }
          }
        }
      }
    }

    // Add any DestinationProcessID header properties to the processIds in the internalJmsMessage
    String propertyDestinationProcessId = (String) internalJmsMessage.getProperty("DestinationProcessID");
    // These properties come from headers of the same names that copyPropertiesFromHeader copied. A
    // non-numeric value makes Long.valueOf throw, and the caller wraps that in a
    // MessagingException.
    if (propertyDestinationProcessId != null && propertyDestinationProcessId.length() > 0)
    {
      processId.add(Long.valueOf(propertyDestinationProcessId));
    }

    // Add any DestinationPMID header properties to the processModelIds in the internalJmsMessage
    String propertyDestinationProcessModelId = (String) internalJmsMessage.getProperty("DestinationPMID");
    if (propertyDestinationProcessModelId != null && propertyDestinationProcessModelId.length() > 0)
    {
      processModelId.add(Long.valueOf(propertyDestinationProcessModelId));
    }

    // Add any DestinationPMUUID header properties to the processModelUuids in the internalJmsMessage
    String propertyDestinationProcessModelUuid = (String) internalJmsMessage
        .getProperty("DestinationPMUUID");
    if (propertyDestinationProcessModelUuid != null && propertyDestinationProcessModelUuid.length() > 0)
    {
      processModelUuid.add(String.valueOf(propertyDestinationProcessModelUuid));
    }

    // Add any DestinationEventPersistentID header properties to the eventIds in the internalJmsMessage
    String propertyEventPersistentUuid = (String) internalJmsMessage.getProperty("DestinationEventPersistentID");
    if (propertyEventPersistentUuid != null && propertyEventPersistentUuid.length() > 0)
    {
      eventUuid.add(String.valueOf(propertyEventPersistentUuid));
    }

    // If we could not determine the process/process model or event from the recipients or headers, then consult the mail aliases
    Long destinationProcessIds[] = null;
    Long destinationPmIds[] = null;
    String destinationPmUuids[] = null;
    String destinationEventPersistentIds[] = null;

    if (processId.size() == 0 && processModelId.size() == 0 && processModelUuid.size() == 0 && eventUuid.size() == 0)
    {
      // Aliases are consulted only when every source so far is empty. The returned map always
      // holds all four keys, so these addAll calls never receive null.
      Map<String, List> routingFromAliases = getRoutingFromAliases(mail);
      processId.addAll(routingFromAliases.get("process"));
      processModelId.addAll(routingFromAliases.get("processmodel"));
      processModelUuid.addAll(routingFromAliases.get("processmodeluuid"));
      eventUuid.addAll(routingFromAliases.get("event"));
    }

    // Stitch together the values into full arrays of processIds, processModelIds, processModelUuids and events,
    // including the header fields DestinationProcessID, DestinationPMID, DestinationPMUUID and
    // DestinationEventPersistentID
    destinationProcessIds = getDestinationProcessIds(mail, processId);
    // Each array is the destination header's values followed by the parsed list, without the
    // parsed entries already among the header values. If any step throws, for example on a
    // non-numeric header, that kind of destination becomes null, and the parsed ids for it are
    // dropped too.
    destinationPmIds = getDestinationProcessModelIds(mail, processModelId);
    destinationPmUuids = getDestinationProcessModelUuids(mail, processModelUuid);
    destinationEventPersistentIds = getDestinationEventPersistentIds(mail, eventUuid);

    int total = 0;
    if (destinationProcessIds != null)
    {
      total += destinationProcessIds.length;
    }
    if (destinationPmIds != null)
    {
      total += destinationPmIds.length;
    }
    if (destinationPmUuids != null)
    {
      total += destinationPmUuids.length;
    }
    if (destinationEventPersistentIds != null)
    {
      total += destinationEventPersistentIds.length;
    }
    // Without any destination the message cannot be routed
    if (total == 0)
    {
      // Thrown before any attachment is saved or message published.
      throw new ProcessRouteMissingException();
    }

    if (destinationProcessIds != null && destinationProcessIds.length > 0)
    {
      // Destination properties are stored on the message in the form that InternalMessage builds
      // from each array, and only for non-empty arrays.
      internalJmsMessage.setProperty("DestinationProcessID", InternalMessage.processIds(destinationProcessIds),
          true);
    }

    if (destinationPmIds != null && destinationPmIds.length > 0)
    {
      internalJmsMessage.setProperty("DestinationPMID", InternalMessage.processModelIds(destinationPmIds),
          true);
    }

    if (destinationPmUuids != null && destinationPmUuids.length > 0)
    {
      internalJmsMessage.setProperty("DestinationPMUUID",
          InternalMessage.processModelUUIDs(destinationPmUuids), true);
    }

    if (destinationEventPersistentIds != null && destinationEventPersistentIds.length > 0)
    {
      internalJmsMessage.setProperty("DestinationEventPersistentID",
          InternalMessage.eventPersistentUUIDs(destinationEventPersistentIds), true);
    }

    // Extract the attachments
    Part[] attachments = null;
    try
    {
      // Bodies and attachments come from a second scan of the content, separate from extractBody.
      // AttachmentErrors is written even when no error was found. An IOException leaves no
      // attachments, and the message is still published.
      BodiesAttachmentPartsAndErrors state = extractAttachments(mail);
      attachments = state.getAttachmentParts();

      try
      {
        String[] bodyTypes = state.getBodyTypes();
        String[] bodies = state.getBodies();

        // Make sure the bodies match the body types
        if (bodies.length == bodyTypes.length)
        {
          internalJmsMessage.setExternalizedProperty(BODY_CONTENT_TYPES_MESSAGE_PROPERTY_KEY, bodyTypes,
              AppianTypeLong.STRING, true);
          internalJmsMessage.setExternalizedProperty(BODIES_MESSAGE_PROPERTY_KEY, bodies, AppianTypeLong.STRING, true);
        }
        else
        {
          LOG.error("Bodies and BodyTypes were not of parallel sizes");
        }
      }
      catch (Exception setBodies)
      {
        LOG.error("Could not set bodies", setBodies);
      }

      String[] attachmentErrors = state.getErrors();
      internalJmsMessage.setExternalizedProperty(ATTACHMENT_ERRORS_MESSAGE_PROPERTY_KEY, attachmentErrors,
          AppianTypeLong.STRING, true);
    }
    catch (IOException e)
    {
      LOG.error("Could not extract attachments", e);
    }

    if (attachments == null)
    {
      attachments = new Part[0];
    }

    // Copy them to the relevant folder ids (based on process/process model/event)
    if (attachments.length > 0)
    {
      // Destinations are grouped by the attachment folder and owner of their process model. A
      // destination whose model cannot be resolved gets no key, so in this branch no message is
      // published for it.
      FolderMaps folderMaps = getFolderMaps(mail, internalJmsMessage, destinationProcessIds, destinationPmIds,
          destinationEventPersistentIds, destinationPmUuids);
      Iterator<FolderMaps.Key> iter = folderMaps.keys.iterator();

      // Publish the message once for each destination folder
      while (iter.hasNext())
      {
        FolderMaps.Key key = iter.next();
        Long folderId = key.folderId;
        String username = key.username;
        // The attachments are saved again for each folder, as that folder's owner, and the new
        // document ids replace the Attachments property for this copy.
        Long[] documentIds = saveAttachments(mail, attachments, folderId, username);
        if (documentIds != null)
        {
          internalJmsMessage.setExternalizedProperty("Attachments", documentIds, 13L, true);
        }

        // The subsets are looked up by folder id alone, so keys that share a folder id with
        // different owners publish the same destinations.
        List<Long> processIdsSubsetList = folderMaps.processMap.get(folderId);
        Long[] processIdsSubset = listToLongArray(processIdsSubsetList);

        List<Long> pmIdsSubsetList = folderMaps.pmMap.get(folderId);
        Long[] pmIdsSubset = listToLongArray(pmIdsSubsetList);

        List<String> eventPersistentIdsSubsetList = folderMaps.eventMap.get(folderId);
        String[] eventPersistentIdsSubset = listToStringArray(eventPersistentIdsSubsetList);

        // Each copy goes to its own folder's destinations only
        internalJmsMessage.setProperty("DestinationProcessID", null, true);
        // The UUID destination stays cleared and setDestinations gets null for it, because
        // getFolderMaps files UUID-resolved models under their numeric ids in the process-model
        // map.
        internalJmsMessage.setProperty("DestinationPMID", null, true);
        internalJmsMessage.setProperty("DestinationPMUUID", null, true);
        internalJmsMessage.setProperty("DestinationEventPersistentID", null, true);
        setDestinations(mail, internalJmsMessage, processIdsSubset, pmIdsSubset, eventPersistentIdsSubset, null);
        logMessageProperties(internalJmsMessage);
        // Each folder's copy is published before the next folder is handled, so a retry exception
        // on a later folder comes after earlier copies were sent.
        publishMessageToProcess(internalJmsMessage);

      }
    }
    else
    {
      // Without attachments, the full destination arrays, UUIDs included, go on a single published
      // message.
      setDestinations(mail, internalJmsMessage, destinationProcessIds, destinationPmIds, destinationEventPersistentIds,
          destinationPmUuids);
      // An empty attachment list is still written to the message
      internalJmsMessage.setExternalizedProperty("Attachments", new Long[] {}, 13L, true);
      logMessageProperties(internalJmsMessage);

      publishMessageToProcess(internalJmsMessage);
    }
  }

  /**
   * Appends the parsed ids that are not already among the header ids. For left [5] and right [7,
   * 5], right becomes [7] and the result is [5, 7]. With left null, the right list is returned as
   * an array. With right null or empty, left is returned as is, including null.
   */
  private Long[] combineLongArray(Long[] left, List<Long> right)
  {
    if (left != null && right != null)
    {
      // A destination header is read as a property too: count it once
      right = new ArrayList<Long>(right);
      // removeAll works on a copy, so the caller's list is not changed.
      right.removeAll(Arrays.asList(left));
    }
    if (right == null || right.size() == 0)
    {
      return left;
    }
    if (left == null || left.length == 0)
    {
      return right.toArray(new Long[0]);
    }
    else
    {
      Long[] combine = new Long[left.length + right.size()];
      Long[] rightArray = right.toArray(new Long[0]);
      System.arraycopy(left, 0, combine, 0, left.length);
      System.arraycopy(rightArray, 0, combine, left.length, rightArray.length);
      return combine;
    }

  }

  /**
   * Same merge as combineLongArray for text values. For left ["a"] and right ["b", "a"], the
   * result is ["a", "b"].
   */
  private String[] combineStringArray(String[] left, List<String> right)
  {
    if (left != null && right != null)
    {
      // A destination header is read as a property too: count it once
      right = new ArrayList<String>(right);
      right.removeAll(Arrays.asList(left));
    }
    if (right == null || right.size() == 0)
    {
      return left;
    }
    if (left == null || left.length == 0)
    {
      return right.toArray(new String[0]);
    }
    else
    {
      String[] combine = new String[left.length + right.size()];
      String[] rightArray = right.toArray(new String[0]);
      System.arraycopy(left, 0, combine, 0, left.length);
      System.arraycopy(rightArray, 0, combine, left.length, rightArray.length);
      return combine;
    }

  }

  /**
   * Header values are trimmed and parsed, so " 42 " becomes 42. Any exception, such as one from a
   * non-numeric header, makes the result null and drops the parsed ids as well.
   */
  private Long[] getDestinationProcessIds(javax.mail.Message mail, List<Long> parsedProcessIds)
  {
    Long[] destinationProcessIds;
    try
    {
      String[] destinationProcessIdsList = mail.getHeader("DestinationProcessID");
      destinationProcessIds = combineLongArray(stringArrayToLongArray(destinationProcessIdsList), parsedProcessIds);
    }
    catch (Exception e)
    {
      destinationProcessIds = null;
    }
    return destinationProcessIds;
  }

  /**
   * Same merge as getDestinationProcessIds, for DestinationPMID headers and parsed process model
   * ids.
   */
  private Long[] getDestinationProcessModelIds(javax.mail.Message mail, List<Long> parsedProcessModelIds)
  {
    Long[] destinationProcessModelIds;
    try
    {
      String[] destinationProcessModelIdsList = mail.getHeader("DestinationPMID");
      destinationProcessModelIds = combineLongArray(stringArrayToLongArray(destinationProcessModelIdsList),
          parsedProcessModelIds);
    }
    catch (Exception e)
    {
      destinationProcessModelIds = null;
    }
    return destinationProcessModelIds;
  }

  /**
   * Header text is used unparsed, so only exceptions from reading the header make the result null.
   */
  private String[] getDestinationProcessModelUuids(javax.mail.Message mail, List<String> parsedProcessModelUuids)
  {
    String[] destinationProcessModelUuids;
    try
    {
      String[] destinationProcessModelUuidsList = mail.getHeader("DestinationPMUUID");
      destinationProcessModelUuids = combineStringArray(destinationProcessModelUuidsList, parsedProcessModelUuids);
    }
    catch (Exception e)
    {
      destinationProcessModelUuids = null;
    }
    return destinationProcessModelUuids;
  }

  /**
   * Same as getDestinationProcessModelUuids, for the DestinationEventPersistentID headers.
   */
  private String[] getDestinationEventPersistentIds(javax.mail.Message mail, List<String> parsedEventUuids)
  {
    String[] destinationEventPersistentIds;
    try
    {
      String[] destinationEventPersistentIdsList = mail.getHeader("DestinationEventPersistentID");
      destinationEventPersistentIds = combineStringArray(destinationEventPersistentIdsList, parsedEventUuids);
    }
    catch (Exception e)
    {
      destinationEventPersistentIds = null;
    }
    return destinationEventPersistentIds;
  }

  /**
   * Scans the parts without a file name. A later String part replaces an earlier one, and the scan
   * stops once the stored type contains text/plain. For parts [text/html; charset=utf-8,
   * text/plain], the HTML body is taken first and then replaced by the plain one. A nested
   * multipart is only searched while no body has been found, and a body found there is returned at
   * once, keeping the content type that the nested call set.
   */
  public String extractBody(Multipart multipart, javax.mail.Message mail, InternalJmsMessage internalJmsMessage)
      throws MessagingException, IOException
  {

    String body = null;
    String bodyContentType = null;

    // The message may have attachments that must be saved as well, but only
    // one part can be the 'body'. We look for the parts without a file name
    // and stop as soon as a plain text body has been found.
    int numAttachments = multipart.getCount();
    for (int i = 0; i < numAttachments && !isDefaultContentType(bodyContentType); i++)
    {
      Part part = multipart.getBodyPart(i);
      Object bodyObj = part.getContent();

      if (part.getFileName() == null)
      {
        if (bodyObj instanceof String)
        {
          body = (String) bodyObj;
          String contentType = part.getContentType();
          // The content type is cut at its first ';', so "text/plain; charset=UTF-8" is stored as
          // "text/plain".
          int semicolonIndex = contentType.indexOf(";");
          if (semicolonIndex != -1)
          {
            contentType = contentType.substring(0, semicolonIndex);
          }
          bodyContentType = contentType;
        }
        else if (body == null && bodyObj instanceof Multipart)
        {
          Multipart multipartBody = (Multipart) bodyObj;
          body = extractBody(multipartBody, mail, internalJmsMessage);
          if (body != null) return body;
        }
      }
      else
      {
        LOG.debug("Not extracting body from: " + part.getFileName());
      }
    }

    // Written even when it is null, that is, when no part without a file name held a String.
    internalJmsMessage.setProperty(BODY_CONTENT_TYPE_MESSAGE_PROPERTY_KEY, bodyContentType, true);

    return body;
  }

  // constants
  private static final int GET_CONTENT_RETRIES = 16;
  /**
   * On each IOException, the method waits this long before the next try. Sixteen tries mean at
   * most 3200 ms of sleeping before null is returned.
   */
  private static final long GET_CONTENT_RETRY_MS = 200;

  /**
   * Extracts the body of the message.
   * Retries up to GET_CONTENT_RETRIES times on IOException with a small delay in between,
   * and returns null if the content could not be read.
   */
  public String extractBody(javax.mail.Message mail, InternalJmsMessage internalJmsMessage) throws MessagingException
  {
    // Only an IOException is retried. A MessagingException, or a ClassCastException for a mail
    // that is not a MimeMessage, leaves the loop at once.
    for (int retry = 1; retry <= GET_CONTENT_RETRIES; retry++)
    {
      // Attempt to extract the content
      try
      {
        // This should be a MimeMessage... Cast it here
        MimeMessage message = (MimeMessage)mail;
        Object content = message.getContent();
        if (content instanceof String)
        {
          return (String) content;
        }
        else if (content instanceof Multipart)
        {
          String bodyToReturn = extractBody((Multipart) content, mail, internalJmsMessage);
          if (bodyToReturn == null)
          {
            LOG.error("Multipart message has body part not of type String");
          }
          return bodyToReturn;
        }
        else
        {
          LOG.error("Message content not text or multipart for " + mail);
          return null;
        }
      }
      catch (IOException e)
      {
        LOG.warn("Could not extract body, on retry " + retry + " of " + GET_CONTENT_RETRIES, e);
        try
        {
          Thread.sleep(GET_CONTENT_RETRY_MS);
        }
        catch (InterruptedException e1)
        {
          // stop retrying, and keep the interrupt for the caller
          Thread.currentThread().interrupt();
          // Ending the loop makes the method return null without using the remaining tries.
          break;
        }
      }
    }
    // fall out of the retry loop.
    return null;
  }

  /**
   * Filled by the recursive extractAttachments scan. Bodies and body types are only appended
   * together in addBody, so their lists always have the same length. Each getter returns a new
   * array.
   */
  private static class BodiesAttachmentPartsAndErrors
  {
    private final List<Part> attachmentList;
    private final List<String> errorList;
    private final List<String> bodies;
    private final List<String> bodyTypes;
    /**
     * Type recorded for a String body whose part has no content type.
     */
    private static final String UNKNOWN_BODY_CONTENT_TYPE = "unknown";

    public BodiesAttachmentPartsAndErrors()
    {
      this.attachmentList = new ArrayList<Part>();
      this.errorList = new ArrayList<String>();
      this.bodies = new ArrayList<String>();
      this.bodyTypes = new ArrayList<String>();
    }

    public void addPart(Part part)
    {
      attachmentList.add(part);
    }

    public void addError(String error)
    {
      errorList.add(error);
    }

    /**
     * A String body is stored with its type cut at ';', or "unknown" when the type is null. Any
     * other content is recorded as an error, and no body is added.
     */
    public void addBody(Object content, String contentType)
    {
      // we are only ever expecting Strings here
      if (content instanceof String)
      {
        String body = (String) content;
        if (contentType == null)
        {
          contentType = UNKNOWN_BODY_CONTENT_TYPE;
        }
        else
        {

          int semicolonIndex = contentType.indexOf(";");
          if (semicolonIndex != -1)
          {
            contentType = contentType.substring(0, semicolonIndex);
          }
        }
        bodyTypes.add(contentType);
        bodies.add(body);
      }
      else
      {
        addError("Body of unexpected type: " + (content != null ? content.getClass() : "null"));
      }
    }

    public Part[] getAttachmentParts()
    {
      return attachmentList.toArray(new Part[0]);
    }

    public String[] getErrors()
    {
      return errorList.toArray(new String[0]);
    }

    public String[] getBodies()
    {
      return bodies.toArray(new String[0]);
    }

    public String[] getBodyTypes()
    {
      return bodyTypes.toArray(new String[0]);
    }

    @Override
    public String toString()
    {
      return "Attachment Count: " + attachmentList.size() + ", Error Count: " + errorList.size() + ", Body Counts: "
          + bodies.size();
    }
  }

  private static final String EMBEDDED_MSG_FILENAME = "embedded.msg";

  /**
   * Extract the bodies, the valid attachments and the attachment errors from the message.
   * @return the collected bodies, attachment parts and errors.
   * @throws IOException 
   * @throws MessagingException 
   */
  private BodiesAttachmentPartsAndErrors extractAttachments(javax.mail.Message mail) throws IOException,
      MessagingException
  {
    // Content that is not multipart, such as a plain text mail, leaves the state empty: no bodies,
    // no attachments and no errors.
    BodiesAttachmentPartsAndErrors state = new BodiesAttachmentPartsAndErrors();

    // This is the recursive parser of all of the attachments.
    extractAttachments(mail.getContent(), state);

    if (LOG.isDebugEnabled())
    {
      LOG.debug(state.toString());
    }

    return state;
  }

  /**
   * Walks each part in turn. Parts with a file name are kept as attachments. Parts without one are
   * searched again if multipart, stored as a body if text, or kept under the embedded-message
   * name. An Exception or OutOfMemoryError on one part is recorded as an error, and the scan goes
   * on with the next part.
   */
  private void extractAttachments(Object content, BodiesAttachmentPartsAndErrors state) throws IOException,
      MessagingException
  {
    if (!(content instanceof Multipart)) return;

    Multipart multipart = (Multipart) content;

    int numAttachments = multipart.getCount();
    for (int i = 0; i < numAttachments; i++)
    {
      try
      {

        // Determine if any of the parts are 'saveable'.
        // Other parts should be considered 'the body' of the e-mail.
        Part part = multipart.getBodyPart(i);
        if (part != null)
        {

          // the fileName is used to store attachments as Documents
          String filename = part.getFileName();
          if (filename == null)
          {

            // The content parameter is reused for the part's content; the multipart being walked
            // is already held in its own variable, so the loop is unaffected.
            content = part.getContent();

            if (content instanceof MimeMessage)
            {
              MimeMessage mimeMessage = (MimeMessage) content;
              content = mimeMessage.getContent();
              // An embedded message without a file name is unwrapped to its own content. Only if
              // that content is neither multipart nor text is the part kept under this name.
              filename = EMBEDDED_MSG_FILENAME;
            }

            if (content instanceof Multipart)
            {

              // The body could be multipart so we must retrieve the text version of the body from
              // the body parts.

              extractAttachments(content, state);

            }
            else if (content instanceof String)
            {

              String contentType = part.getContentType();
              state.addBody(content, contentType);

            }
            else if (filename != null)
            {
              // Part.getSize returns -1 when the size is unknown, so such parts are refused here
              // as well as empty ones.
              if (part.getSize() <= 0)
              {
                state
                    .addError("Embedded Message Attachment Not Saved Due To Message Part Of 0 Size");
              }
              else
              {
                state.addPart(part);
              }

            }

          }
          else
          {
            if (part.getSize() <= 0)
            {
              state.addError("Message Attachment Not Saved Due To Message Part Of 0 Size: [" + filename + "]");
            }
            else
            {
              state.addPart(part);
            }
          }
        }
      }
      catch (Exception e)
      {
        state.addError("Message Attachment Not Saved Due To Exception: [" + e.getMessage() + "]");

      }

      catch (OutOfMemoryError e)
      {
        state.addError("Message Attachment Not Saved Due To Exception: [" + e.getMessage() + "]");
      }
    }

  }

  /**
   * Properties are pulled before the body is set. Because equalsRequired is true, a bracket
   * without an '=' in the body is logged as a warning.
   */
  public void processBody(javax.mail.Message mail, InternalJmsMessage internalJmsMessage, String body)
  {
    if (body != null)
    {
      pullPropertiesFromText(mail, internalJmsMessage, body, true);

      internalJmsMessage.setBody(body);
    }
  }

  /**
   * The first bracket in the subject becomes Key. Its key=value pairs are then set twice, once by
   * pullKeyFromSubject and once by pullPropertiesFromText. For "Re: [Order=55] news", Key is
   * "Order=55" and Order is "55".
   */
  public void processSubject(javax.mail.Message mail, InternalJmsMessage internalJmsMessage, String subject)
  {
    pullKeyFromSubject(mail, internalJmsMessage, subject);
    pullPropertiesFromText(mail, internalJmsMessage, subject, false);
  }

  /**
   * The steps run in this order, so the From, To, Cc and Bcc values written after the header copy
   * replace the raw header values copied under the same names.
   */
  public void processHeader(javax.mail.Message mail, InternalJmsMessage internalJmsMessage) throws MessagingException
  {
    copyPropertiesFromHeader(mail, internalJmsMessage);
    extractFromAddress(mail, internalJmsMessage);
    extractRecipientAddresses(mail, internalJmsMessage);
  }

  public void pullKeyFromSubject(javax.mail.Message mail, InternalJmsMessage internalJmsMessage, String subject)
  {
    if (subject != null)
    {
      boolean set = false;
      String[] matches = findProperties(subject);
      for (String matchedText : matches)
      {
        if (!set)
        {
          set = true;
          // this is the first match, set it as the key
          internalJmsMessage.setProperty("Key", matchedText);
        }

        // The key is split at the first '=' with no HTML handling, and the value keeps any further
        // '=' characters.
        int equalsLocation = matchedText.indexOf('=');
        if (equalsLocation >= 0)
        {
          String key = matchedText.substring(0, equalsLocation);
          String propertyKey = copyProperty(key);
          if (propertyKey != null)
          {
            String value = matchedText.substring(equalsLocation + 1, matchedText.length());

            internalJmsMessage.setProperty(propertyKey, value);
          }
        }
      }
    }
  }

  /**
   * Each destination is resolved, with the administrator context, to its process model's
   * attachment folder and the model's owner. Processes are resolved through the execution service
   * and events through the design service. The checked exceptions listed are logged, and that
   * destination is left out. UUIDs are stored under the model's numeric id.
   */
  public final FolderMaps getFolderMaps(javax.mail.Message mail, InternalJmsMessage internalJmsMessage,
      Long[] processIds, Long[] pmIds, String[] eventPersistentIds, String[] pmUuids)
  {
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    FolderMaps folderMaps = new FolderMaps();

    if (pmIds != null)
    {
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      for (int i = 0; i < pmIds.length; i++)
      {
        Long pmId = pmIds[i];
        try
        {
          Long folderId = pds.getEmailAttachmentFolderIdForPm(pmId);
          String username = pds.getProcessModel(pmId).getOwnerUsername();
          folderMaps.addFolderIdForPm(folderId, username, pmId);
        }
        catch (InvalidProcessModelException e)
        {
          LOG.error("Invalid process model destination for email to process model (" + pmId + ")", e);
        }
        catch (PrivilegeException e)
        {
          LOG.error("Privilege exception for email to destination process model (" + pmId + ")", e);
        }
      }
    }

    if (pmUuids != null)
    {
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      for (int i = 0; i < pmUuids.length; i++)
      {
        String pmUuid = pmUuids[i];
        try
        {
          ProcessModel processModel = pds.getProcessModelByUuid(pmUuid);
          Long pmId = processModel.getId();
          Long folderId = pds.getEmailAttachmentFolderIdForPm(pmId);
          String username = processModel.getOwnerUsername();
          folderMaps.addFolderIdForPm(folderId, username, pmId);
        }
        catch (InvalidProcessModelException e)
        {
          LOG.error("Invalid process model destination for email to process model (" + pmUuid + ")", e);
        }
        catch (PrivilegeException e)
        {
          LOG.error("Privilege exception for email to destination process model (" + pmUuid + ")", e);
        }
      }
    }

    if (processIds != null)
    {
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      ProcessExecutionService pes = ServiceLocator.getProcessExecutionService(sc);
      for (int i = 0; i < processIds.length; i++)
      {
        Long pid = processIds[i];
        try
        {
          Long pmId = pes.getPmIdForProcess(pid);
          Long folderId = pds.getEmailAttachmentFolderIdForPm(pmId);
          String username = pds.getProcessModel(pmId).getOwnerUsername();
          folderMaps.addFolderIdForProcess(folderId, username, processIds[i]);
        }
        catch (InvalidProcessModelException e)
        {
          LOG.error("Invalid process model for destination for email to process (" + pid + ")", e);
        }
        catch (InvalidProcessException e)
        {
          LOG.error("Invalid process destination for email to process (" + pid + ")", e);
        }
        catch (PrivilegeException e)
        {
          LOG.error("Privilege exception for email to destination process (" + pid + ")", e);
        }
      }
    }

    if (eventPersistentIds != null)
    {
      ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
      for (int i = 0; i < eventPersistentIds.length; i++)
      {
        String epid = eventPersistentIds[i];
        try
        {
          Long pmId = pds.getPmIdForEvent(epid);
          Long folderId = pds.getEmailAttachmentFolderIdForPm(pmId);
          String username = pds.getProcessModel(pmId).getOwnerUsername();
          folderMaps.addFolderForEvent(folderId, username, eventPersistentIds[i]);
        }
        catch (InvalidProcessModelException e)
        {
          LOG.error("Invalid process model for destination for email to event persistent id (" + epid + ")", e);
        }
        catch (InvalidEventException e)
        {
          LOG.error("Invalid event persistent id for destination for email to event persistent id (" + epid + ")", e);
        }
        catch (PrivilegeException e)
        {
          LOG.error("Privilege exception for email to event persistent id (" + epid + ")", e);
        }
      }
    }

    return folderMaps;
  }

  /**
   * Returns null when the folder id is null, and an empty array when a step outside the
   * per-attachment handling throws. The caller only sets Attachments for a non-null result.
   * Document ids come back in attachment order.
   */
  public Long[] saveAttachments(javax.mail.Message mail, Part[] attachments, Long folderId, String username)
      throws MessagingException
  {
    try
    {

      if (folderId == null)
      {
        LOG.warn("Email attachment folder ID is null for mail message: " + mail);
        return null;
      }

      boolean isInfoEnabled = LOG.isInfoEnabled();
      if (isInfoEnabled)
      {
        LOG.info("Saving attachments to folder " + folderId);
      }

      Document[] docs = new Document[attachments.length];
      for (int i = 0; i < attachments.length; i++)
      {
        try
        {
          Part attachment = attachments[i];
          String filename = MimeUtility.decodeText(attachment.getFileName());

          String name;
          String extension;

          // The name is split at the last dot unless that dot ends the name. "report.final.pdf"
          // gives "report.final" and "pdf", while "notes." keeps "notes." with an empty extension.
          int dotIndex = filename.lastIndexOf('.');
          if (dotIndex != -1 && dotIndex < filename.length() - 1)
          {
            name = filename.substring(0, dotIndex);
            extension = filename.substring(dotIndex + 1, filename.length());
          }
          else
          {
            name = filename;
            extension = "";
          }

          Document doc = new Document();
          // Make the name unique with a timestamp and the attachment index
          DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
          // The timestamp and index keep names apart within one call. The first attachment of
          // "a.txt" becomes "a_" + 18 timestamp digits + "_0".
          String modifiedName = name + "_" + dateFormat.format(new Date(System.currentTimeMillis())) + "_" + i;

          doc.setName(modifiedName);
          doc.setExtension(extension);
          doc.setStatus(1);
          doc.setSize(attachment.getSize());
          doc.setFolderId(folderId);

          docs[i] = doc;
        }
        catch (Exception e)
        {
          String name = docs[i] != null ? "'" + docs[i].getName() + "'" : "";
          LOG.error("Could not read attachment " + name, e);
        }
      }

      // Create the documents as the given user
      ServiceContext sc = ServiceContextFactory.getServiceContext(username);
      // Documents are created with the folder owner's context, not the one stored on this
      // instance.
      DocumentService documentService = ServiceLocator.getDocumentService(sc);

      if (isInfoEnabled)
      {
        LOG.info("Creating document(s) with user: " + username);
      }

      docs = documentService.createDocuments(docs);
      // ids[i] and docs[i] correspond to attachments[i]. A failed upload is logged, and its id
      // stays in the result.
      Long[] ids = new Long[docs.length];
      for (int i = 0; i < docs.length; i++)
      {
        InputStream inputStream = null;
        try
        {
          ids[i] = docs[i].getId();
          inputStream = attachments[i].getInputStream();
          FileUploader.uploadFile(inputStream, docs[i]);
        }
        catch (Exception e)
        {
          String name = docs[i] != null ? "'" + docs[i].getName() + "'" : "";
          LOG.error("Could not upload file " + name, e);
        }
        finally
        {
          try
          {
            if (inputStream != null)
            {
              // The stream is closed even when the upload fails, and a failure to close is only
              // logged.
              inputStream.close();
            }
          }
          catch (IOException closeException)
          {
            LOG.error("Could not upload file");
          }
        }
      }
      return ids;
    }
    catch (Exception e)
    {
      LOG.error("Could not save attachments", e);
      return new Long[0];
    }
  }

  /**
   * HTML mode is chosen from the BodyContentType property. In that mode, an '=' inside a tag does
   * not split the pair, and tags are removed from the key. For "<b>Priority</b>=high", findEquals
   * returns 15, the key becomes "Priority" and the value "high". Keys that are protected or empty
   * are skipped.
   */
  public void pullPropertiesFromText(javax.mail.Message mail, InternalJmsMessage internalJmsMessage, String text,
      boolean equalsRequired)
  {
    if (text != null)
    {
      String contentType = (String) internalJmsMessage.getProperty(BODY_CONTENT_TYPE_MESSAGE_PROPERTY_KEY);
      boolean isHtmlContentType = isContentType(contentType, HTML_CONTENT_TYPE);

      String[] matches = findProperties(text);
      for (String matchedText : matches)
      {
        int equalsLocation = findEquals(matchedText, isHtmlContentType);

        if (equalsLocation != -1)
        {
          String key = matchedText.substring(0, equalsLocation);
          if (isHtmlContentType)
          {
            key = stripHtmlTags(key);
          }
          String propertyKey = copyProperty(key);
          if (propertyKey != null)
          {
            String value = matchedText.substring(equalsLocation + 1, matchedText.length());
            internalJmsMessage.setProperty(propertyKey, value);
          }
        }
        else if (equalsRequired)
        {
          LOG.warn("Key pattern ([...]) found in without key/value pair: [" + matchedText + "]");
        }
      }
    }
  }

  /**
   * Returns the text between each '[' and the next ']', without nesting. "a [x=1] b [y] [z" gives
   * ["x=1", "y"], because an unclosed '[' ends the scan. "[a[b]c]" gives ["a[b"].
   */
  public static String[] findProperties(String text)
  {
    if (text == null)
    {
      return new String[0];
    }

    List<String> list = new ArrayList<String>();
    int left;
    int right = -1;
    for (;;)
    {
      left = text.indexOf('[', right + 1);
      if (left < 0)
      {
        break;
      }
      right = text.indexOf(']', left + 1);
      if (right < 0)
      {
        break;
      }

      list.add(text.substring(left + 1, right));
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * Each header name is cleaned into a property name, so "X-Priority" becomes "X_Priority".
   * Protected names are skipped. Values are decoded with MimeUtility.decodeText, and the raw value
   * is used when its charset is not supported.
   */
  public void copyPropertiesFromHeader(javax.mail.Message mail, InternalJmsMessage internalJmsMessage)
      throws MessagingException
  {
    // Set all header values
    Enumeration<Header> allHeadersEnum = mail.getAllHeaders();
    // A header that occurs more than once is copied each time under the same property name.
    while (allHeadersEnum.hasMoreElements())
    {
      Header header = allHeadersEnum.nextElement();
      String key = header.getName();
      String propertyKey = copyProperty(key);
      if (propertyKey != null)
      {
        String value = header.getValue();
        if (value == null)
        {
          value = "";
        }
        try
        {
          internalJmsMessage.setProperty(propertyKey, MimeUtility.decodeText(value));
        }
        catch (UnsupportedEncodingException e)
        {
          LOG.error("Could not decode text of header: " + value);
          internalJmsMessage.setProperty(propertyKey, value);
        }
      }
    }

    Object importanceVal = internalJmsMessage.getProperty(IMPORTANCE);
    if (importanceVal == null)
    {
      internalJmsMessage.setProperty(IMPORTANCE, importanceVal);
    }
  }

  /**
   * Only the first From address is used, and only if it is an InternetAddress. From holds the
   * formatted address; FromName may be null.
   */
  public void extractFromAddress(javax.mail.Message message, InternalJmsMessage internalJmsMessage)
  {
    String str;
    String name;
    String email;
    Address[] fromAddresses = null;
    try
    {
      fromAddresses = message.getFrom();
    }
    catch (MessagingException e)
    {
      // Couldn't get FROM address; ignore it...
    }
    if (fromAddresses != null && fromAddresses.length > 0)
    {
      Address address = fromAddresses[0];
      if (address instanceof InternetAddress)
      {
        InternetAddress iaddress = (InternetAddress) address;
        str = iaddress.toString(); // Use user-friendly form
        name = iaddress.getPersonal();
        email = iaddress.getAddress();
        internalJmsMessage.setProperty("From", str);
        internalJmsMessage.setProperty("FromName", name);
        internalJmsMessage.setProperty("FromEmail", email);
      }
    }
  }

  /**
   * To, Cc and Bcc are each written under their own prefix and then joined under Recipients in
   * that order. With two To, no Cc and one Bcc address, total is 3 and the list is [to0, to1,
   * bcc0]. If reading one kind throws, that kind has no properties of its own but still counts as
   * empty in the combined list.
   */
  public void extractRecipientAddresses(javax.mail.Message message, InternalJmsMessage internalJmsMessage)
  {
    // Count the addresses of each type to size the combined array
    int total = 0;

    Address[] toAddresses = null;
    try
    {
      toAddresses = message.getRecipients(MimeMessage.RecipientType.TO);
      populateRecipientAddressProperties(internalJmsMessage, toAddresses, "To");
    }
    catch (MessagingException e)
    {
      // Couldn't get To addresses; ignore it...
    }
    if (toAddresses != null)
    {
      total += toAddresses.length;
    }
    else
    {
      toAddresses = new Address[0];
    }

    Address[] ccAddresses = null;
    try
    {
      ccAddresses = message.getRecipients(MimeMessage.RecipientType.CC);
      populateRecipientAddressProperties(internalJmsMessage, ccAddresses, "Cc");
    }
    catch (MessagingException e)
    {
      // Couldn't get CC addresses; ignore it...
    }
    if (ccAddresses != null)
    {
      total += ccAddresses.length;
    }
    else
    {
      ccAddresses = new Address[0];
    }

    Address[] bccAddresses = null;
    try
    {
      bccAddresses = message.getRecipients(javax.mail.Message.RecipientType.BCC);
      populateRecipientAddressProperties(internalJmsMessage, bccAddresses, "Bcc");
    }
    catch (MessagingException e)
    {
      // Couldn't get BCC addresses; ignore it...
    }
    if (bccAddresses != null)
    {
      total += bccAddresses.length;
    }
    else
    {
      bccAddresses = new Address[0];
    }

    // Now let's copy the total list!
    Address[] allRecipients = new Address[total];
    int next = 0;

    System.arraycopy(toAddresses, 0, allRecipients, 0, toAddresses.length);
    next = toAddresses.length;

    System.arraycopy(ccAddresses, 0, allRecipients, next, ccAddresses.length);
    next += ccAddresses.length;

    System.arraycopy(bccAddresses, 0, allRecipients, next, bccAddresses.length);

    populateRecipientAddressProperties(internalJmsMessage, allRecipients, RECIPIENTS);
  }

  /**
   * Writes three arrays, for example Cc, CcEmails and CcNames, that line up by index. A
   * non-Internet address leaves nulls at its position, and null input writes null arrays.
   */
  private void populateRecipientAddressProperties(InternalJmsMessage internalJmsMessage, Address[] addresses,
      String propertyPrefix)
  {
    String[] strs = null;
    String[] names = null;
    String[] emails = null;
    if (LOG.isDebugEnabled())
    {
      LOG.debug(propertyPrefix + " addresses: " + arrayToString(addresses));
    }
    if (addresses != null)
    {
      strs = new String[addresses.length];
      names = new String[addresses.length];
      emails = new String[addresses.length];
      for (int i = 0; i < addresses.length; i++)
      {
        Address address = addresses[i];
        if (address instanceof InternetAddress)
        {
          InternetAddress iaddress = (InternetAddress) address;
          String str = iaddress.toString(); // Use user-friendly form
          String name = iaddress.getPersonal();
          String email = iaddress.getAddress();
          strs[i] = str;
          names[i] = name;
          emails[i] = email;
        }
        else
        {
          LOG.error("Cannot handle non-Internet address: " + address);
        }
      }
    }
    internalJmsMessage.setExternalizedProperty(propertyPrefix, strs, AppianTypeLong.STRING, true);
    internalJmsMessage.setExternalizedProperty(propertyPrefix + "Emails", emails, AppianTypeLong.STRING, true);
    internalJmsMessage.setExternalizedProperty(propertyPrefix + "Names", names, AppianTypeLong.STRING, true);
  }

  /**
   * Only non-empty arrays are written. Process and process model ids use the integer type, and
   * events and UUIDs use the string type.
   */
  public final void setDestinations(javax.mail.Message mail, InternalJmsMessage internalJmsMessage, Long[] processIds,
      Long[] pmIds, String[] eventPersistentIds, String[] pmUUIDs)
  {
    boolean isDebugEnabled = LOG.isDebugEnabled();

    if (processIds != null && processIds.length > 0)
    {
      if (isDebugEnabled)
      {
        LOG.debug("Setting DestinationProcessID to " + arrayToString(processIds));
      }
      internalJmsMessage.setExternalizedProperty("DestinationProcessID", processIds, AppianTypeLong.INTEGER,
          true);
    }

    if (pmIds != null && pmIds.length > 0)
    {
      if (isDebugEnabled)
      {
        LOG.debug("Setting DestinationPMID to " + arrayToString(pmIds));
      }
      internalJmsMessage.setExternalizedProperty("DestinationPMID", pmIds, AppianTypeLong.INTEGER, true);
    }

    if (eventPersistentIds != null && eventPersistentIds.length > 0)
    {
      if (isDebugEnabled)
      {
        LOG.debug("Setting DestinationEventPersistentID to " + arrayToString(eventPersistentIds));
      }
      internalJmsMessage.setExternalizedProperty("DestinationEventPersistentID", eventPersistentIds,
          AppianTypeLong.STRING, true);
    }

    if (pmUUIDs != null && pmUUIDs.length > 0)
    {
      if (isDebugEnabled)
      {
        LOG.debug("Setting DestinationPMUUID to " + arrayToString(pmUUIDs));
      }
      internalJmsMessage.setExternalizedProperty("DestinationPMUUID", pmUUIDs, AppianTypeLong.STRING, true);
    }
  }

  /**
   * ASCII letters are kept, and every other character becomes '_'. Digits and '_' are kept as they
   * are after the first character. At the start, a digit or '_' is wrapped as "initial_<c>_". So
   * "2nd" becomes "initial_2_nd", "-x" becomes "initial___x" and "Größe" becomes "Gr__e". Each
   * character adds at least one character, so only an empty name gives null.
   */
  protected static String validatePropertyName(String propertyName)
  {
    StringBuilder key = new StringBuilder();
    int length = propertyName.length();
    char ch = 0;
    for (int i = 0; i < length; i++)
    {
      ch = propertyName.charAt(i);
      if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z')
      {
        key.append(ch);
      }
      else if (ch >= '0' && ch <= '9' || ch == '_')
      {
        if (key.length() == 0)
        {
          key.append("initial_" + ch + "_");
        }
        else
        {
          key.append(ch);
        }
      }
      else
      {
        ch = '_';
        if (key.length() == 0)
        {
          key.append("initial_" + ch + "_");
        }
        else
        {
          key.append(ch);
        }
      }
    }
    String keyString = key.toString();
    if (keyString.length() == 0) return null;

    return keyString;
  }

  private void loadSecureProperties()
  {
    secureProperties = new HashSet<String>();

    // Properties that may not be set from the e-mail
    secureProperties.add("USERNAME");
    // Names are compared in upper case, so "UserName" or "body" in mail content is blocked as
    // well.
    secureProperties.add("BODY");
  }

  /**
   * Returns the cleaned key, or null when the name cleans to nothing or is protected. For example,
   * "Username" is refused because "USERNAME" is in the set.
   */
  public String copyProperty(String propertyName)
  {
    String key = validatePropertyName(propertyName);
    if (key == null)
    {
      LOG.warn("Invalid property name: " + propertyName);
      return null;
    }
    if (secureProperties == null)
    {
      // The set is built on first use and kept for the life of the instance.
      loadSecureProperties(); // Load the secure property list lazily
    }
    if (!secureProperties.contains(key.toUpperCase())) return key;
    return null;
  }

  public final String arrayToString(Object[] arr)
  {
    // Joins the elements' toString values with ", ", and returns null for a null array.
    if (arr == null) return null;

    String str = "";
    for (int i = 0; i < arr.length; i++)
    {
      if (i != 0)
      {
        str += ", ";
      }
      str += arr[i].toString();
    }
    return str;
  }

  /**
   * Trims and parses each value. Null entries stay null, and a non-numeric entry throws
   * NumberFormatException, which the getDestination methods turn into a null result.
   */
  private Long[] stringArrayToLongArray(String[] strings)
  {
    if (strings == null) return null;

    Long[] longs = new Long[strings.length];
    for (int i = 0; i < strings.length; i++)
    {
      if (strings[i] != null)
      {
        longs[i] = Long.valueOf(strings[i].trim());
      }
    }
    return longs;
  }

  /** Adds the number that the text holds; text that holds no number names no destination. */
  private static void addNumber(List<Long> ids, String text)
  {
    try
    {
      // Trimming lets text such as " 7" from a personal name "Process 7" count as 7.
      ids.add(Long.valueOf(text.trim()));
    }
    catch (NumberFormatException e)
    {
      // ignored.
    }
  }

  private String[] listToStringArray(List<String> list)
  {
    // A folder with no entries of a kind gives null, which setDestinations skips.
    return list == null ? null : list.toArray(new String[0]);
  }

  private Long[] listToLongArray(List<Long> list)
  {
    // Longs are copied, other Numbers converted and anything else parsed from its text. An entry
    // that cannot be parsed stays null at its index.
    if (list == null) return null;

    Long[] longs = new Long[list.size()];
    for (int i = 0; i < list.size(); i++)
    {
      Object o = list.get(i);
      if (o != null)
      {
        if (o instanceof Long)
        {
          longs[i] = (Long) o;
        }
        else if (o instanceof Number)
        {
          longs[i] = new Long(((Number) o).longValue());
        }
        else
        {
          try
          {
            longs[i] = new Long(String.valueOf(o));
          }
          catch (Exception e)
          {
            // ignored.
          }
        }
      }
    }
    return longs;
  }

  /**
   * Groups destinations by attachment folder. The keys hold each distinct folder and owner pair,
   * and each of the three maps lists that folder's destinations of one kind, keyed by folder id
   * alone.
   */
  public class FolderMaps
  {
    public class Key
    {
      public Key(Long folderId, String username)
      {
        this.folderId = folderId;
        this.username = username;
      }

      public Long folderId;
      public String username;

      /**
       * Two keys are equal when both the folder id and the username match, and Objects.equals
       * treats two nulls as matching.
       */
      public boolean equals(Object o)
      {
        Key key = (Key) o;
        return Objects.equals(this.folderId, key.folderId) && Objects.equals(this.username, key.username);
      }

      /**
       * Matches equals, with null fields counting as 0. A key with folder hash h and no username
       * hashes to 37 * (629 + h).
       */
      public int hashCode()
      {
        int idHashCode = 0;
        if (folderId != null)
        {
          idHashCode = folderId.hashCode();
        }
        int usernameHashCode = 0;
        if (username != null)
        {
          usernameHashCode = username.hashCode();
        }

        int result = 17;
        result = 37 * result + idHashCode;
        result = 37 * result + usernameHashCode;
        return result;
      }

      public String toString()
      {
        return "[folderId=" + folderId + ", username=" + username + "]";
      }
    }

    /**
     * A list is created the first time a folder is seen. Repeated destinations are kept, and so
     * are published twice within that folder's copy.
     */
    Map<Long, List<Long>> processMap = new HashMap<Long, List<Long>>();
    Map<Long, List<Long>> pmMap = new HashMap<Long, List<Long>>();
    Map<Long, List<String>> eventMap = new HashMap<Long, List<String>>();

    Set<Key> keys = new HashSet<Key>();

    /**
     * The key set removes repeated folder and owner pairs, while the destination list grows with
     * each call.
     */
    public void addFolderIdForProcess(Long folderId, String username, Long processId)
    {
      Key key = new Key(folderId, username);
      keys.add(key);
      List<Long> processList = processMap.get(folderId);
      if (processList == null)
      {
        processList = new ArrayList<Long>();
        processMap.put(folderId, processList);
      }
      processList.add(processId);
    }

    public void addFolderIdForPm(Long folderId, String username, Long pmId)
    {
      Key key = new Key(folderId, username);
      keys.add(key);
      List<Long> pmList = pmMap.get(folderId);
      if (pmList == null)
      {
        pmList = new ArrayList<Long>();
        pmMap.put(folderId, pmList);
      }
      pmList.add(pmId);
    }

    public void addFolderForEvent(Long folderId, String username, String eventPersistentId)
    {
      Key key = new Key(folderId, username);
      keys.add(key);
      List<String> eventList = eventMap.get(folderId);
      if (eventList == null)
      {
        eventList = new ArrayList<String>();
        eventMap.put(folderId, eventList);
      }
      eventList.add(eventPersistentId);
    }

  }

  private void logMessageProperties(InternalMessage internalMessage)
  {
    // Properties are only listed at debug level, and a null message is ignored.
    if (LOG.isDebugEnabled() && internalMessage != null)
    {
      Map<String, Object> properties = internalMessage.getProperties();
      Iterator<String> iterator = properties.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = iterator.next();
        LOG.debug("KEY:" + key);
        LOG.debug("VALUE:" + properties.get(key));
      }
    }
  }

  public void addToAttribute(javax.mail.Message mail, String attributeName, Object value) throws MessagingException
  {
    // Adds the header to the mail instead of replacing it, and passes null on when the value is
    // null.
    mail.addHeader(attributeName, value != null ? value.toString() : null);
  }

  private static boolean isDefaultContentType(String contentType)
  {
    return isContentType(contentType, defaultContentType);
  }

  /**
   * Tests for the type as a substring, so "text/html; charset=utf-8" matches "text/html". A null
   * type never matches.
   */
  private static boolean isContentType(String contentType, String requiredContentType)
  {
    return contentType != null && contentType.indexOf(requiredContentType) != -1;
  }

  /** This strips out HTML tags from the given String. */
  protected static String stripHtmlTags(String text)
  {
    // Text inside a closed <...> is dropped and all other text kept. "a<b>c" becomes "ac", "a>b"
    // stays "a>b", and an unclosed tag in "a<b" is kept.
    StringBuilder returnText = new StringBuilder();
    int textLength = text.length();

    int ltIndex = -1;
    int lastCopied = -1;

    for (int i = 0; i < textLength; i++)
    {
      char c = text.charAt(i);
      if (c == '<')
      {
        returnText.append(text.substring(lastCopied + 1, i));
        // Setting lastCopied just before the '<' leaves the tag pending: it is dropped when '>'
        // arrives, and copied out at the end if no '>' follows.
        lastCopied = i - 1;
        ltIndex = i;
      }
      else if (c == '>')
      {
        // A '>' without a preceding '<' is copied, otherwise the tag is dropped.
        if (ltIndex == -1)
        {
          returnText.append(text.substring(lastCopied + 1, i + 1));
        }
        lastCopied = i;
        ltIndex = -1;
      }

      if (i == textLength - 1 && c != '>')
      {
        returnText.append(text.substring(lastCopied + 1, textLength));
      }
    }

    return returnText.toString();
  }

  /** This finds first occurence of an '=' within the given text,
   *  ignoring the occurences within HTML tags if ignoreHtmlEquals is true. */
  protected static int findEquals(String text, boolean ignoreHtmlEquals)
  {
    // In HTML mode, '=' between '<' and '>' is skipped. For "<a href=x>k</a>=v", the '=' at 7 is
    // skipped and 15 is returned.
    if (!ignoreHtmlEquals)
    {
      return text.indexOf('=');
    }

    boolean inTag = false;

    int textLength = text.length();
    for (int i = 0; i < textLength; i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
      case '<':
        inTag = true;
        break;
      case '>':
        inTag = false;
        break;
      case '=':
        if (!inTag)
        {
          return i;
        }
      } // Valid characters besides '<', '>', and '=' require no action
    }

    // We found no acceptable '='
    return -1;
  }

  /**
   * Maps configured alias names to routing targets that use the same prefixes as recipients. The
   * first alias that matches any recipient's local part, ignoring case, and whose target has a
   * known prefix gives exactly one destination and ends the search. Matching aliases without a
   * prefix are passed over. A numeric target that does not parse throws to the caller. All four
   * lists are always in the result.
   */
  Map<String, List> getRoutingFromAliases(javax.mail.Message mail)
      throws MessagingException
  {
    List<Long> processId = new ArrayList<Long>();
    List<Long> processModelId = new ArrayList<Long>();
    List<String> processModelUuid = new ArrayList<String>();
    List<String> eventUuid = new ArrayList<String>();

    MailHandlerConfiguration cfg = (MailHandlerConfiguration) ConfigurationFactory.getConfiguration(MailHandlerConfiguration.class);

    aliasLoop: for (Map.Entry<String, String> aliasMapping : cfg.getAliasMap().entrySet())
    {
      String key = aliasMapping.getKey();
      String receiver = aliasMapping.getValue();

      Address[] addresses = mail.getAllRecipients();
      if (addresses != null)
      {
        for (Address address : addresses)
        {
          String recipient = null;

          if (address instanceof InternetAddress)
          {
            recipient = ((InternetAddress) address).getAddress();
            if (recipient == null)
            {
              continue;
            }

            int index = recipient.indexOf('@');
            if (index >= 0)
            {
              recipient = recipient.substring(0, index);
            }
          }
          else
          {
            recipient = address.toString();
            if (recipient == null)
            {
              continue;
            }
          }

          // The alias key is compared to the local part ignoring case, and the target's own case
          // is kept for UUIDs and events.
          if (recipient.equalsIgnoreCase(key))
          {
            String compare = receiver.toLowerCase();
            if (compare.startsWith(RECEIVE_PROCESS_KEY))
            {
              if (compare.startsWith(RECEIVE_PROCESS_MODEL_KEY))
              {
                if (compare.startsWith(RECEIVE_PROCESS_MODEL_UUID_KEY))
                {
                  processModelUuid.add(receiver.substring(RECEIVE_PROCESS_MODEL_UUID_KEY.length()));
                  break aliasLoop;
                }
                else
                {
                  // case is OK for a number
                  processModelId.add(Long.valueOf(receiver.substring(RECEIVE_PROCESS_MODEL_KEY.length()).trim()));
                  break aliasLoop;
                }
              }
              else
              {
                // case is OK for a number
                processId.add(Long.valueOf(receiver.substring(RECEIVE_PROCESS_KEY.length()).trim()));
                break aliasLoop;
              }
            }
            else if (compare.startsWith(RECEIVE_EVENT_KEY))
            {
              eventUuid.add(receiver.substring(RECEIVE_EVENT_KEY.length()));
              break aliasLoop;
            }
          }
        }
      }
    }

    Map<String, List> routingMap = new HashMap<String, List>();
    routingMap.put("process", processId);
    routingMap.put("processmodel", processModelId);
    routingMap.put("processmodeluuid", processModelUuid);
    routingMap.put("event", eventUuid);
    return routingMap;
  }

}
