/* Stand-in for the host's library: hands out SLF4J loggers. */
package net.shibboleth.shared.primitive;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/** Logger factory. */
public final class LoggerFactory {

    /** Constructor. */
    private LoggerFactory() {
    }

    /**
     * Get the logger of a class.
     *
     * @param clazz the class
     * @return the logger
     */
    @Nonnull public static Logger getLogger(@Nonnull final Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
