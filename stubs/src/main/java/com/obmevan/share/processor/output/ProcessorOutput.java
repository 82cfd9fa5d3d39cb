// Stand-in for the host's processor output.
package com.obmevan.share.processor.output;

import com.obmevan.share.processor.data_provider.Element;

public interface ProcessorOutput {
    void register(String id, Element element);
}
