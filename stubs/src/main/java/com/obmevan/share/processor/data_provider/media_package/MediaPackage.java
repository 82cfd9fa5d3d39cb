// Stand-in for the host's media package: a title and its elements.
package com.obmevan.share.processor.data_provider.media_package;

import com.obmevan.share.processor.data_provider.Element;

import java.util.List;

import lombok.Value;

@Value
public class MediaPackage {
    String _title;
    List<Element> _elements;
}
