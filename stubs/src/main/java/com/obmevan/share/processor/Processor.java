// Stand-in for the host's processor types: only what the plug-in uses.
package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Processor {
    /** The host runs a processor on its input media package. */
    void process(MediaPackage input);

    enum TYPE { INTEGRATION }

    interface Inject {
        @Retention(RetentionPolicy.RUNTIME)
        @interface Output {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface Logger {
        }
    }

    interface Factory {
        String getID();

        Processor make(StringMimeType configuration, String... props);

        @Retention(RetentionPolicy.RUNTIME)
        @interface Info {
            String title();
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface Service {
            String name();
        }

        enum Option implements Factory {
            INVALID;

            @Override
            public String getID() {
                return name();
            }

            @Override
            public Processor make(StringMimeType configuration, String... props) {
                return input -> {
                    throw new IllegalStateException("invalid configuration");
                };
            }
        }
    }
}
