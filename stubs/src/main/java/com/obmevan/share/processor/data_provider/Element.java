// Stand-in for the host's data element: only what the plug-in uses.
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class Element {
    private String _name;

    public enum TYPE { ASSET, METADATA }

    public interface Serializer {
        Optional<StringMimeType> mapToString(ElementMap map);

        /** Writes the map as JSON. */
        class Default implements Serializer {
            @Override
            public Optional<StringMimeType> mapToString(ElementMap map) {
                try {
                    return Optional.of(new StringMimeType(new ObjectMapper().writeValueAsString(map), "application/json"));
                } catch (JsonProcessingException exception) {
                    return Optional.empty();
                }
            }
        }
    }
}
