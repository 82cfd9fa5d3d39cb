package com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.exceptions;

public class PublishingCanceledException extends RuntimeException {
    public PublishingCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
