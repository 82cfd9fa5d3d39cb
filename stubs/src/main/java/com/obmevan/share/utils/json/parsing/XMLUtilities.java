// Stand-in for the host's XML utilities: only the members the plug-in calls.
package com.obmevan.share.utils.json.parsing;

import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;

public final class XMLUtilities {
    private XMLUtilities() {
    }

    public static String getStringFromXMLDocument(Document document) {
        return new XMLOutputter().outputString(document);
    }
}
