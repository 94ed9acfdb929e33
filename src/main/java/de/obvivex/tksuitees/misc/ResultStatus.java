package de.obvivex.tksuitees.misc;

/**
 * Enumeration for result status
 */
public enum ResultStatus {
    FOUND,
    STOP,
    ERROR
}
