package com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.exceptions;

public class PublishingAuthenticationException extends RuntimeException {
    public PublishingAuthenticationException(String url, Throwable cause) {
        super("Authentication failed at " + url, cause);
    }
}
