/*
 * A runtime exception that can also carry a map of named error strings. Each constructor that
 * takes a map first chains to the matching constructor without one, then copies the entries in.
 */
package com.obmevan.publishing.matterhorn;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class MatterhornException extends RuntimeException {
    /**
     * The map keeps insertion order, so the message lists errors in the order they were given.
     */
    private Map<String,String> _errors = new LinkedHashMap<>();
    public MatterhornException() {
    }

    public MatterhornException(String message) {
        super(message);
    }

    public MatterhornException(Throwable cause) {
        super(cause);
    }

    public MatterhornException(String message, Throwable cause) {
        super(message, cause);
    }

    public MatterhornException(Map<String, String> errors) {
        this();
        _errors.putAll(errors);
    }

    public MatterhornException(String message, Map<String, String> errors) {
        this(message);
        _errors.putAll(errors);
    }

    public MatterhornException(Throwable cause, Map<String, String> errors) {
        this(cause);
        _errors.putAll(errors);
    }

    public MatterhornException(String message, Throwable cause, Map<String, String> errors) {
        this(message, cause);
        _errors.putAll(errors);
    }

    @Override
    public String getMessage() {
        if(_errors.isEmpty()) {
            return super.getMessage();
        }
        // For example, a message "Bad" with errors {title=missing} gives "Bad {title=missing}". A
        // null base message gives "null {title=missing}".
        return super.getMessage() + " " + _errors.toString();
    }

    public Map<String,String> getErrors() {
        // Returns a snapshot that cannot be modified. A null key or value makes copyOf throw
        // NullPointerException.
        return ImmutableMap.copyOf(_errors);
    }

    public static class Unauthorized extends MatterhornException {

    }
}
