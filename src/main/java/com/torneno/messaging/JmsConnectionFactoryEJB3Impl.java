package com.torneno.messaging;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;
import com.torneno.suiteapi.messaging.JmsConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Creates and caches JMS connections and provides sessions, topics and queues on top of them.
 */
public class JmsConnectionFactoryEJB3Impl {
    private static final Logger LOG = Logger.getLogger(JmsConnectionFactoryEJB3Impl.class);
    private static final int MAX_CLIENT_ID_NUMBER = 1000;
    private static final String JMS_JNDI_PREFIX = "jms/";
    private static final JmsConfiguration config = (JmsConfiguration) ConfigurationFactory.getConfiguration(JmsConfiguration.class);

    private static ConnectionFactory connectionFactory = null;
    /**
     * Sized only as an initial capacity; getConnection keeps the list at no more than
     * getMaxTopicConnections() entries.
     */
    private static List<Connection> connections = new ArrayList<Connection>(config.getMaxTopicConnections());
    /**
     * Round-robin cursor into connections, advanced modulo getMaxTopicConnections() by
     * getConnection. It also picks the configured client ID in getNextClientId.
     */
    private static int _nextConnectionIndex = 0;
    /**
     * Counts generated client IDs across all calls and is never reset, so generated IDs run from
     * prefix0 to prefix1001 before getNextClientId gives up.
     */
    private static int _nextClientIdNumber = 0;
    private static InitialContext _initialContext = null;

    /**
     * Used to get the next client ID from the list.
     *
     * @return the next client ID to use for creating a connection.  This will be from
     *         JmsConfiguration.getClientIds() if that list is valid (non-null and
     *         non-empty).  Otherwise, this will be the return value of the method
     *         JmsConfiguration.getClientIdPrefix() with the appended value of _nextClientIdNumber,
     *         or null once the maximum number of IDs has been reached.
     */
    private static String getNextClientId() {
        if (config.getClientIds() == null || config.getClientIds().isEmpty()) {
            // The check is strict, so number 1000 is still handed out; the 1002nd request returns
            // null.
            if (_nextClientIdNumber > MAX_CLIENT_ID_NUMBER) {
                LOG.error("Maximum number of IDs reached");
                return null;
            }
            return config.getClientIdPrefix() + (_nextClientIdNumber++);
        } else {
            // With a configured list, the ID is chosen by the current connection slot. The list
            // must therefore hold at least getMaxTopicConnections() entries, or get throws
            // IndexOutOfBoundsException.
            return config.getClientIds().get(_nextConnectionIndex);
        }
    }

    /**
     * Called by createClientConnection() to create a connection to the JMS server.
     *
     * @return a JMS connection
     * @throws NamingException
     * @throws JMSException
     */
    private static Connection createConnection() throws NamingException, JMSException {
        ConnectionFactory factory = getConnectionFactory();
        Connection connection;

        String username = config.getCreateConnectionUsername();
        String password = config.getCreateConnectionPassword();

        /* make null if username and password are empty strings */
        if (((username == null) || (username.trim().length() == 0))
            && ((password == null) || (password.trim().length() == 0))) {
            username = null;
            password = null;
        }

        if (username == null && password == null) {
            connection = factory.createConnection();
        } else {
            connection = factory.createConnection(username, password);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("connection = " + connection);
        }
        return connection;
    }

    /**
     * Create a connection to the JMS server with a client ID
     * using the next client id, retrying with a new generated ID
     * while the generated ID is rejected.
     *
     * @return the started JMS connection, or null if no client ID could be used
     * @throws NamingException
     * @throws JMSException
     */
    private static Connection createClientConnection() throws NamingException, JMSException {
        int rejectedIds = 0;

        // Only rejected generated IDs count toward this limit. A configured ID is used once,
        // whether or not it is accepted.
        while (rejectedIds < MAX_CLIENT_ID_NUMBER) {
            // A fresh connection is made on each attempt, because a JMS connection's client ID can
            // be set only once. A connection whose ID was rejected is closed before the next.
            Connection connection = createConnection();
            String clientId = getNextClientId();

            if (clientId == null) {
                // Generated IDs are exhausted. The connection just created is closed, not stored.
                connection.close();
                break;
            }

            try {
                connection.setClientID(clientId);
                connection.start();
            } catch (InvalidClientIDException e) {
                /* the client ID may be invalid or already in use. */
                if (config.getClientIds() == null || config.getClientIds().isEmpty()) {
                    LOG.info("Client ID " + clientId + " invalid or already in use", e);
                    connection.close();
                    rejectedIds++;
                    continue;
                }
                LOG.warn("Client ID " + clientId + " invalid or already in use", e);
                startOrClose(connection);
            } catch (javax.jms.IllegalStateException e) {
                /* we have already set the client ID */
                LOG.warn("Unable to set client ID to " + clientId, e);
                startOrClose(connection);
            }

            // Inserting at the cursor, rather than appending, keeps slot i paired with configured
            // client ID i while the pool fills. A cursor past the end, after a failed creation,
            // appends.
            connections.add(Math.min(_nextConnectionIndex, connections.size()), connection);
            return connection;
        }

        return null;
    }

    /**
     * Starts a connection whose client ID could not be set, so that its consumers receive
     * messages, or closes it when it cannot start.
     *
     * @param connection the connection to start
     * @throws JMSException when the connection cannot start
     */
    protected static void startOrClose(Connection connection) throws JMSException {
        try {
            connection.start();
        } catch (JMSException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Return an initial context and saves a reference to it for later retrieval.
     *
     * @return an initial context object with which to retrieve JNDI references
     * @throws NamingException
     */
    private static InitialContext getInitialContext() throws NamingException {
        if (_initialContext == null) {
            _initialContext = new InitialContext();
        }
        return _initialContext;
    }

    /**
     * Returns the cached reference to the Connection Factory.
     *
     * @return the JMS Connection Factory
     * @throws NamingException
     */
    public static ConnectionFactory getConnectionFactory() throws NamingException {
         return getConnectionFactory(getInitialContext());
    }

    /**
     * Returns the cached reference to the Connection Factory.
     *
     * @param initialContext to look up reference based on
     * @return the JMS Connection Factory
     * @throws NamingException
     */
    public static ConnectionFactory getConnectionFactory(Context initialContext) throws NamingException {
        // The factory is cached in a static field and looked up only once. A later call with a
        // different Context still returns the first result.
        if (connectionFactory == null) {
            List<String> names = config.getConnectionFactoryNames();
            for (String name : names) {
                try {
                    // break loop at first found ConnectionFactory

                    // Tolerate nulls and whitespaces
                    if (name == null) {
                        continue;
                    }
                    name = name.trim();
                    // A failed lookup or a failed cast to ConnectionFactory is logged and the next
                    // name is tried. The first usable name wins.
                    connectionFactory = (ConnectionFactory) initialContext.lookup(name);
                    if (null == connectionFactory) {
                        continue;
                    }
                    if (LOG.isInfoEnabled()) {
                        LOG.info("ConnectionFactory selected is " + connectionFactory);
                    }
                    return connectionFactory;
                } catch (Exception e) {
                    // log failed ConnectionFactory lookup for diagnosis
                    LOG.error("ConnectionFactory rejected is " + name, e);
                }
            }
            // Reached when every name failed or the list is empty. connectionFactory stays null,
            // so the next call tries all names again.
            throw new NamingException("Could not retrieve a connection factory by the following names " + names);
        }
        return connectionFactory;
    }

    /**
     * Returns a previously created or new connection to the JMS server.
     *
     * @return JMS connection
     * @throws NamingException
     * @throws JMSException
     */
    public Connection getConnection() throws NamingException, JMSException {
        Connection connection;
        // Once the pool is full, connections are reused in round-robin order. Until then, every
        // call creates and stores a new connection.
        if (connections.size() >= config.getMaxTopicConnections()) {
            connection = connections.get(_nextConnectionIndex);
        } else {
            connection = createClientConnection();
        }

        // The cursor advances even when creation failed and null is about to be thrown, so the
        // next call moves on to the next slot.
        _nextConnectionIndex = (_nextConnectionIndex + 1) % config.getMaxTopicConnections();
        if (connection == null) {
            throw new JMSException("Cannot create or get JMS Connection");
        }
        return connection;
    }

    /**
     * Closes and empties the pool, so that the next getConnection creates fresh connections.
     */
    public void closeAllConnections() throws JMSException {
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = connections.get(i);
            connection.close();
        }
        connections.clear();
        _nextConnectionIndex = 0;
    }

    /**
     * Returns the appropriate session onto which messages are processed.
     *
     * Messages that are received within a session are processed serially.
     * If you want to process messages in parallel, then you need to create multiple sessions.
     *
     * @param acknowledgementMode
     * @return a JMS Session onto which messages are received.
     * @throws NamingException
     * @throws JMSException
     */
    public Session getSession(int acknowledgementMode) throws NamingException, JMSException {
        return getSession(getConnection(), acknowledgementMode);
    }

    /**
     * Returns the appropriate session onto which messages are processed.
     *
     * Messages that are received within a session are processed serially.
     * If you want to process messages in parallel, then you need to create multiple sessions.
     *
     * @param connection
     * @param acknowledgementMode
     * @return a JMS Session onto which messages are received.
     * @throws NamingException
     * @throws JMSException
     */
    public Session getSession(Connection connection, int acknowledgementMode) throws NamingException, JMSException {
        return connection.createSession(false, acknowledgementMode);
    }

    /**
     * Looks up or creates a topic from the name provided.
     *
     * @param acknowledgementMode constant indicating the JMS acknowledge mode.
     * @param topicName           Topic name.
     * @throws NamingException
     * @throws JMSException
     * @return the topic found or created
     */
    public Destination createTopic(int acknowledgementMode, String topicName) throws NamingException, JMSException, InvalidJMSDestinationException {
        // The session serves this lookup only and is closed after it.
        Session session = getSession(acknowledgementMode);
        try {
            return createTopic(session, topicName);
        } finally {
            session.close();
        }
    }

    /**
     * Looks up a topic by its prefixed JNDI name, then with the queue prefix, then with the
     * "jms/" prefix, and creates it on the session if none of these is bound.
     *
     * @param topicSession topic session from connection
     * @param topicName    Topic name.
     * @return Topic
     * @throws JMSException
     */
    public Destination createTopic(Session topicSession, String topicName) throws JMSException, InvalidJMSDestinationException {
        String jndiName = topicName;
        // A name that already carries the topic prefix is not prefixed again. For example, with
        // prefix "topic/", both "a" and "topic/a" look up "topic/a".
        if (!jndiName.startsWith(config.getTopicPrefix())) {
            jndiName = config.getTopicPrefix() + jndiName;
        }
        try {
            return (Destination) getInitialContext().lookup(jndiName);
        } catch (NamingException e) {
            try {
                // The fallback lookups use the raw name, not jndiName. A name that already carries
                // the topic prefix is tried as queue prefix + "topic/a".
                return (Destination) getInitialContext().lookup(config.getQueuePrefix() + topicName);
            } catch (NamingException e2) {
                try {
                    return (Destination) getInitialContext().lookup(JMS_JNDI_PREFIX + topicName);
                } catch (NamingException e3) {
                    try {
                        // Created only when no JNDI binding was found. The provider decides
                        // whether the prefixed name is accepted.
                        return topicSession.createTopic(jndiName);
                    } catch (JMSException e4) {
                        throw new InvalidJMSDestinationException(e4, jndiName);
                    }
                }
            }
        }
    }

    /**
     * Looks up or creates a queue from the name provided.
     *
     * @param acknowledgementMode constant indicating the JMS acknowledge mode.
     * @param queueName           Queue name.
     * @throws NamingException
     * @throws JMSException
     * @return Destination
     */
    public Destination createQueue(int acknowledgementMode, String queueName) throws NamingException, JMSException, InvalidJMSDestinationException {
        Session session = getSession(acknowledgementMode);
        try {
            return createQueue(session, queueName);
        } finally {
            session.close();
        }
    }

    /**
     * Looks up a queue by its prefixed JNDI name, then with the topic prefix, then with the
     * "jms/" prefix, and creates it on the session if none of these is bound.
     *
     * @param topicSession topic session from connection
     * @param queueName    Queue name.
     * @return Queue
     * @throws JMSException
     */
    public Destination createQueue(Session topicSession, String queueName) throws JMSException, InvalidJMSDestinationException {
        String jndiName = queueName;
        // Mirrors createTopic with the two prefixes swapped. The first lookup uses the queue
        // prefix, and the topic-prefixed name is the fallback.
        if (!jndiName.startsWith(config.getQueuePrefix())) {
            jndiName = config.getQueuePrefix() + jndiName;
        }
        try {
            return (Destination) getInitialContext().lookup(jndiName);
        } catch (NamingException e) {
            try {
                return (Destination) getInitialContext().lookup(config.getTopicPrefix() + queueName);
            } catch (NamingException e2) {
                try {
                    return (Destination) getInitialContext().lookup(JMS_JNDI_PREFIX + queueName);
                } catch (NamingException e3) {
                    try {
                        return topicSession.createQueue(jndiName);
                    } catch (JMSException e4) {
                        throw new InvalidJMSDestinationException(e4, jndiName);
                    }
                }
            }
        }
    }
}
