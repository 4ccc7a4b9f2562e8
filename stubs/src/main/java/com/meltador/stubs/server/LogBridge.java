// Stand-in for the Minecraft server (Paper's host part; Minecraft can't be had here).
package com.meltador.stubs.server;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;

/** Hands java.util.logging records to log4j's root logger, with "[prefix] " first as Paper's plug-in loggers do. */
public final class LogBridge extends Handler {
    private final String prefix;
    private final SimpleFormatter formatter = new SimpleFormatter();

    private LogBridge(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Starts log4j from log4j2.xml with its hostName property already given: the store's hosts file
     * (jdk.net.hosts.file) replaces the machine's resolver and lacks the machine's own name, so log4j's
     * look-up of that name would fail with a stack trace.
     */
    public static void start() throws java.io.IOException {
        XmlConfiguration config = new XmlConfiguration(null, ConfigurationSource.fromResource("log4j2.xml", LogBridge.class.getClassLoader()));
        config.getProperties().put("hostName", "localhost");
        Configurator.initialize(config);
    }

    /** A logger whose records go to log4j's root logger; prefix null for the server's own log. */
    public static Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new LogBridge(prefix));
        return logger;
    }

    @Override
    public void publish(LogRecord record) {
        String message = formatter.formatMessage(record);
        if (prefix != null) message = "[" + prefix + "] " + message;
        int v = record.getLevel().intValue();
        Level level = v >= 1000 ? Level.ERROR : v >= 900 ? Level.WARN : v >= 800 ? Level.INFO : v >= 500 ? Level.DEBUG : Level.TRACE;
        LogManager.getRootLogger().log(level, (Message) new SimpleMessage(message), record.getThrown());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
