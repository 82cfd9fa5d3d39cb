// Stand-in for the host's form text field.
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TextElement extends Element {
    private final String _label;
    private final String _defaultValue;
    private final FORMAT _format;

    public enum FORMAT { TEXT }
}
