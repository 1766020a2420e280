// Stand-in for the chip view library, which is not served here: one labelled chip.
package com.plumillonforge.android.chipview;

public interface Chip {

    String getText();
}
