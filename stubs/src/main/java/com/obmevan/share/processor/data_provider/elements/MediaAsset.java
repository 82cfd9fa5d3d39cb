// Stand-in for the host's media asset: a recorded video.
package com.obmevan.share.processor.data_provider.elements;

import java.io.File;

import lombok.Getter;

@Getter
public class MediaAsset extends Asset {
    /** The source the video was recorded from; null for the program's own video. */
    private final String _sourceId;

    public MediaAsset(File file, String sourceId) {
        super(file);
        _sourceId = sourceId;
    }
}
