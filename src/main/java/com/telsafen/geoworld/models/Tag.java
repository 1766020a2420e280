/*
 * Wraps a name as a Chip from the ChipView library, so getText supplies the label shown on the
 * chip. An optional int type defaults to 0 when the one-argument constructor is used.
 */
package com.telsafen.geoworld.models;

import com.plumillonforge.android.chipview.Chip;

public class Tag implements Chip {

    // Members variables.
    private String mName;
    private int mType = 0;

    public Tag(String name) {
        mName = name;
    }

    /**
     * Delegates to the name constructor, then overrides the default type.
     */
    public Tag(String name, int type) {
        this(name);
        mType = type;
    }

    @Override
    public String getText() {
        return mName;
    }

    public int getType() {
        return mType;
    }
}
