// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips.model;

import android.net.Uri;

public class Chip implements ChipInterface {
    private final Uri avatarUri;
    private final String label;
    private final String info;

    public Chip(Uri avatarUri, String label, String info) {
        this.avatarUri = avatarUri;
        this.label = label;
        this.info = info;
    }

    public Chip(String label, String info) {
        this(null, label, info);
    }

    public Uri getAvatarUri() {
        return avatarUri;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getInfo() {
        return info;
    }
}
