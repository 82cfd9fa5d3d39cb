package com.obmevan.publishing.matterhorn.matterhorn_plugin.publisher;

import com.obmevan.publishing.matterhorn.vos.UploadProgress;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
public abstract class Publisher implements Processor {
    private final State _state;
    private MediaPackage _inputMediaPackage;

    public Publisher(String name) {
        _state = new State(Logger.getLogger(name));
    }

    @Override
    public void process(MediaPackage input) {
        _inputMediaPackage = input;
        upload();
    }

    public abstract void upload();

    protected void updateProgress(File file, long bytesWritten) {
        _state.setProgress(new UploadProgress(file, bytesWritten).getProgress());
    }

    @Getter
    @RequiredArgsConstructor
    public static class State {
        private final Logger _logger;
        private String _message;
        private double _progress;

        public void setMessage(String message) {
            _message = message;
            _logger.info(message);
        }

        public void setProgress(double progress) {
            _progress = progress;
            _logger.log(Level.FINE, "Progress {0}", progress);
        }
    }
}
