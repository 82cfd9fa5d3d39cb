package com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.vos;

import lombok.Value;

@Value
public class AuthenticationResult {
    boolean _success;
    String _message;

    public static AuthenticationResult success() {
        return new AuthenticationResult(true, null);
    }

    public static AuthenticationResult fromException(Exception exception) {
        return new AuthenticationResult(false, exception.getMessage());
    }
}
