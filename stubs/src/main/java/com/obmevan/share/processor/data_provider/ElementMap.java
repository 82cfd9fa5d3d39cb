// Stand-in for the host's element map: names to elements, in order.
package com.obmevan.share.processor.data_provider;

import java.util.LinkedHashMap;

public class ElementMap extends LinkedHashMap<String, Element> {
}
