package com.torneno.messaging;

import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.messaging.JmsConfiguration;
import com.torneno.suiteapi.messaging.JmsConnectionFactory;
import com.torneno.suiteapi.process.ProcessAdministrationService;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Default implementation of JmsConnectionFactory.
 */
public class JmsConnectionFactoryImpl extends JmsConnectionFactoryEJB3Impl implements JmsConnectionFactory {
  private static final Logger LOG = Logger.getLogger(JmsConnectionFactoryImpl.class);
  /**
   * These statics shadow the superclass fields of the same names. The topic connection pool and
   * its ID counter are separate from the generic connection pool.
   */
  private static final int MAX_CLIENT_ID_NUMBER = 1000;
  private static final JmsConfiguration config = (JmsConfiguration) ConfigurationFactory.getConfiguration(JmsConfiguration.class);

  private static TopicConnectionFactory _topicConnectionFactory = null;
  private static List<TopicConnection> _topicConnections = new ArrayList<TopicConnection>(config.getMaxTopicConnections());
  private static int _nextTopicConnectionIndex = 0;
  /**
   * Counts across every call and is never reset, as in the superclass. Generated topic client IDs
   * stop after number 1000.
   */
  private static int _nextClientIdNumber = 0;
  private static InitialContext _initialContext = null;

  /* Obtained from the ProcessAdministrationService */
  private static String _jmsUsername = null;
  private static String _jmsPassword = null;

  /**
   * Used to get the next client ID from the list.
   * 
   * @return the next client ID to use for creating a topic connection. This
   *         will be from JmsConfiguration.getClientIds() if that list is
   *         valid (non-null and non-empty). Otherwise, this will be the
   *         return value of the method JmsConfiguration.getClientIdPrefix()
   *         with the appended value of _nextClientIdNumber, or null once the
   *         maximum number of IDs has been reached.
   */
  private static String getNextClientId() {
    if (config.getClientIds() == null || config.getClientIds().isEmpty()) {
      if (_nextClientIdNumber > MAX_CLIENT_ID_NUMBER) {
        LOG.error("Maximum number of IDs reached");
        return null;
      }
      return config.getClientIdPrefix() + (_nextClientIdNumber++);
    } else {
      // A configured ID is picked by topic slot, so the list needs at least
      // getMaxTopicConnections() entries.
      return config.getClientIds().get(_nextTopicConnectionIndex);
    }
  }

  /**
   * Creates a topic connection to the JMS server with the next client ID.
   * 
   * This is called from {@link #getTopicConnection()}.
   * 
   * @return a JMS topic connection
   * @throws NamingException - if lookup can't be performed
   * @throws JMSException - if the connection can't be created
   * 
   */
  private static TopicConnection createTopicConnection() throws NamingException,
      JMSException {
    int rejectedIds = 0;
    // Each attempt re-reads the factory and credentials. A new connection is needed because a
    // rejected client ID cannot be replaced on the same connection.
    while (rejectedIds < MAX_CLIENT_ID_NUMBER) {
      TopicConnectionFactory topicConnectionFactory = getTopicConnectionFactory();
      ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
      ProcessAdministrationService pas = ServiceLocator.getProcessAdministrationService(sc);

      String username = getJmsUsername(pas);
      String password = getJmsPassword(pas);
      TopicConnection topicConnection = topicConnectionFactory.createTopicConnection(username, password);
      // There is no null check here. Once generated IDs run out, setClientID is called with null.
      String clientId = getNextClientId();

      try {
        topicConnection.setClientID(clientId);
        topicConnection.start();
      } catch (InvalidClientIDException e) {
        /* the client ID may be invalid or already in use. */
        if (config.getClientIds() == null || config.getClientIds().isEmpty()) {
          LOG.info("Client ID " + clientId + " invalid or already in use", e);
          rejectedIds++;
          // A connection whose generated ID was rejected is closed before the next attempt.
          topicConnection.close();
          continue;
        }
        LOG.warn("Client ID " + clientId + " invalid or already in use", e);
        startOrClose(topicConnection);
      } catch (javax.jms.IllegalStateException e) {
        /* we have already set the client ID */
        LOG.warn("Unable to set client ID to " + clientId, e);
        startOrClose(topicConnection);
      }
      // Inserting at the cursor keeps slot i paired with configured client ID i while the pool
      // fills. A cursor past the end, after a failed creation, appends.
      _topicConnections.add(Math.min(_nextTopicConnectionIndex, _topicConnections.size()), topicConnection);
      return topicConnection;
    }
    return null;
  }

  /**
   * Looks up the topic connection factory by the first configured name.
   * 
   * @return factory for this connection
   * @throws NamingException - if lookup can't be performed
   */
  private static TopicConnectionFactory getTopicConnectionFactory()
      throws NamingException {
    if (_topicConnectionFactory == null) {
      // _initialContext is created only on this first factory lookup. getTopic relies on it, so
      // getTopicConnectionFactory must have run before getTopic is called.
      _initialContext = new InitialContext();
      // Only the first configured name is used, unlike the superclass. A null or unbound first
      // name makes this lookup fail.
      _topicConnectionFactory = (TopicConnectionFactory) _initialContext.lookup(config.getConnectionFactoryNames().get(0));
    }
    return _topicConnectionFactory;
  }

  /**
   * Returns a previously created or new connection to the JMS server.
   * 
   * @return JMS topic connection
   * @throws NamingException
   * @throws JMSException
   */
  public TopicConnection getTopicConnection() throws NamingException,
  JMSException {
    TopicConnection topicConnection;
    if (_topicConnections.size() >= config.getMaxTopicConnections()) {
      topicConnection = _topicConnections.get(_nextTopicConnectionIndex);
    } else {
      topicConnection = createTopicConnection();
    }

    // Unlike getConnection, a null result from createTopicConnection is returned to the caller
    // rather than thrown.
    _nextTopicConnectionIndex = (_nextTopicConnectionIndex + 1)
    % config.getMaxTopicConnections();
    return topicConnection;
  }

  /**
   * Method to close all connections.
   */
  @Override
  public void closeAllConnections() throws JMSException {
    for (int i = 0; i < _topicConnections.size(); i++) {
      TopicConnection topicConnection = _topicConnections.get(i);
      topicConnection.close();
    }
    _topicConnections.clear();
    _nextTopicConnectionIndex = 0;
    // Topic connections are closed first, then the superclass pool.
    super.closeAllConnections();
  }

  /**
   * Returns the appropriate session onto which messages are processed.
   * 
   * Messages that are received within a session are processed serially. If
   * you want to process messages in parallel, then you need to create
   * multiple sessions.
   * 
   * @param acknowledgementMode
   * @return a JMS Session onto which messages are received.
   * @throws NamingException
   * @throws JMSException
   */
  public TopicSession getTopicSession(int acknowledgementMode) throws NamingException, JMSException {
    return getTopicSession(getTopicConnection(), acknowledgementMode);
  }

  /**
   * Returns the appropriate session onto which messages are processed.
   * 
   * Messages that are received within a session are processed serially. If
   * you want to process messages in parallel, then you need to create
   * multiple sessions.
   * 
   * @param topicConnection
   * @param acknowledgementMode
   * @return a JMS Session onto which messages are received.
   * @throws NamingException
   * @throws JMSException
   */
  public TopicSession getTopicSession(TopicConnection topicConnection, int acknowledgementMode) throws NamingException,
  JMSException {
    return topicConnection.createTopicSession(false, acknowledgementMode);
  }

  /**
   * Looks up or creates a topic from the name provided.
   * 
   * @param acknowledgementMode constant indicating the JMS acknowledge mode.
   * @param topicName Topic name, without the configured topic prefix.
   * @throws NamingException
   * @throws JMSException
   * @return Topic
   */
  public Topic getTopic(int acknowledgementMode, String topicName) throws NamingException, JMSException {
    return getTopic(getTopicSession(acknowledgementMode), topicName);
  }

  /**
   * Looks up the topic by its prefixed JNDI name and creates it on the
   * session if it is not bound.
   * 
   * @param topicSession topic session from connection
   * @param topicName Topic name, without the configured topic prefix.
   * @return Topic
   * @throws JMSException
   */
  public Topic getTopic(TopicSession topicSession, String topicName) throws JMSException {
    // The prefix is always added here. Callers must pass the bare name, or the prefix is doubled.
    String jndiName = config.getTopicPrefix() + topicName;
    try {
      return (Topic) _initialContext.lookup(jndiName);
    } catch (NamingException e) {
      try {
        return topicSession.createTopic(jndiName);
      } catch (JMSException e2) {
        LOG.error(e2, e2);
        throw e2;
      }
    }
  }

  /**
   * Creates a durable subscriber to the topic.
   * 
   * @param topicSession topic session from connection
   * @param topic
   * @param durableSubscriberName Subscriber name.
   * @return Subscriber
   * @throws JMSException
   */
  public TopicSubscriber getSubscriber(TopicSession topicSession,
      Topic topic, String durableSubscriberName) throws JMSException {
    return topicSession.createDurableSubscriber(topic, durableSubscriberName);
  }

  /**
   * Creates a new publisher to the topic.
   * 
   * @param topicSession topic session from connection
   * @param topic
   * @return Publisher
   * @throws JMSException
   */
  public TopicPublisher getPublisher(TopicSession topicSession, Topic topic)
  throws JMSException {
    return topicSession.createPublisher(topic);
  }

  private static String getJmsUsername(ProcessAdministrationService pas) {
    // Fetched once and cached for the life of the class. A null result is fetched again on the
    // next call.
    if (_jmsUsername == null) {
      _jmsUsername = pas.getJmsUsername();
    }
    return _jmsUsername;
  }

  private static String getJmsPassword(ProcessAdministrationService pas) {
    if (_jmsPassword == null) {
      _jmsPassword = pas.getJmsPassword();
    }
    return _jmsPassword;
  }

}
