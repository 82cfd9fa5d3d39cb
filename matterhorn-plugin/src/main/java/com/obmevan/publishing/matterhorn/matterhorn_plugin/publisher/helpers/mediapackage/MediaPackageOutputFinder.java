package com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher.helpers.mediapackage;

import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MediaPackageOutputFinder {
    private final MediaPackage _mediaPackage;

    public Optional<MediaAsset> getPrimaryVideo() {
        return mediaAssets().filter(asset -> asset.getSourceId() == null).findFirst();
    }

    /** Keyed by source ID, in the package's order. */
    public Map<String, MediaAsset> getSourceVideos() {
        Map<String, MediaAsset> videos = new LinkedHashMap<>();
        mediaAssets().filter(asset -> asset.getSourceId() != null).forEach(asset -> videos.put(asset.getSourceId(), asset));
        return videos;
    }

    private Stream<MediaAsset> mediaAssets() {
        return _mediaPackage.getElements().stream().filter(MediaAsset.class::isInstance).map(MediaAsset.class::cast);
    }
}
