// Stand-in for the host's remote asset: an asset published elsewhere.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@RequiredArgsConstructor
public class RemoteAsset extends Element {
    private final Asset _asset;
    private String _remoteType;
    private String _entryID;
    private Date _creationDate;
    private String _userId;
}
