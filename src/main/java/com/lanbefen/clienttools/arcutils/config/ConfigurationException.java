package com.lanbefen.clienttools.arcutils.config;

/**
 * Thrown when configuration properties cannot be read or written.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
