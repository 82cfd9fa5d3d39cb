// Stand-in for the host's typed text: content and its MIME type.
package com.obmevan.share.utils.json.parsing;

import lombok.Value;

@Value
public class StringMimeType {
    String _content;
    String _mimeType;
}
