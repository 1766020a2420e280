// Stand-in for the chip view library, which is not served here: told which chip was tapped.
package com.plumillonforge.android.chipview;

public interface OnChipClickListener {

    void onChipClick(Chip chip);
}
