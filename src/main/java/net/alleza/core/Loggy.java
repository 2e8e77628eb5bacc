package net.alleza.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's shared loggers.
 */
public final class Loggy {

    /**
     * Server start, modules and shutdown.
     */
    public static final Logger SYSTEM = LoggerFactory.getLogger("SYSTEM");

    /**
     * The log window.
     */
    public static final Logger SYSTEM_GUI = LoggerFactory.getLogger("SYSTEM.GUI");

    private Loggy() {}
}
