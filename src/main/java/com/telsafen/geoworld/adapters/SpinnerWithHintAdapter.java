package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * A spinner adapter whose last item is a hint such as "[Select Title]". The hint is not counted,
 * so it never appears in the drop-down list; selecting position getCount() shows the hint in the
 * closed spinner.
 */
public class SpinnerWithHintAdapter extends ArrayAdapter<String> {

    public SpinnerWithHintAdapter(Context context, ArrayList<String> itemsWithHintLast) {
        super(context, android.R.layout.simple_spinner_item, itemsWithHintLast);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : count;
    }

    public static class Validator {

        /**
         * Whether the spinner still shows the hint, i.e. nothing was chosen.
         */
        public static boolean spinnerWithHintIsEmpty(Spinner spinner) {
            return spinner.getSelectedItemPosition() >= spinner.getAdapter().getCount();
        }
    }
}
