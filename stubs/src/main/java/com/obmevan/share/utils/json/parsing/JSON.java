// Stand-in for the host's JSON reader.
package com.obmevan.share.utils.json.parsing;

import com.fasterxml.jackson.databind.ObjectMapper;

public enum JSON {
    JSON;

    public interface Parsed<T> {
        /** The parsed value, or the fallback when the JSON didn't parse. */
        T or(T fallback);
    }

    public <T> Parsed<T> parse(String json, Class<T> type) {
        try {
            T value = new ObjectMapper().readValue(json, type);
            return fallback -> value;
        } catch (Exception exception) {
            return fallback -> fallback;
        }
    }
}
