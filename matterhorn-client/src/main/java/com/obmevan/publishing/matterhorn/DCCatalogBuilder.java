/*
 * Builds a JDOM Dublin Core document: set stores pairs in insertion order, and build turns each
 * pair into one terms-namespaced child of the dublincore root.
 */
package com.obmevan.publishing.matterhorn;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

public class DCCatalogBuilder {
    /**
     * Repeating a key replaces its value but keeps the key's first position.
     */
    private Map<String, Object> _fields = Maps.newLinkedHashMap();

    public DCCatalogBuilder set(String key, Object value) {
        _fields.put(key, value);
        return this;
    }

    public Document build() {
        Document document = new Document(new Element("dublincore", MatterhornPublisher.Namespaces.DC));
        _fields.forEach((key, value) -> {
            Element element = new Element(key, MatterhornPublisher.Namespaces.DC_TERMS);
            // A null value throws NullPointerException here.
            element.setText(value.toString());
            document.getRootElement().addContent(element);
        });
        return document;
    }
}
