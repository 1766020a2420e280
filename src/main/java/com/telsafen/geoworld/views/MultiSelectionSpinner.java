package com.telsafen.geoworld.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that lets the user pick several items. A tap opens a dialog with a check box per
 * item; the spinner shows the picked items separated by commas.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private String dialogTitle;
    private ArrayAdapter<String> adapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
        updateText();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selection[which] = isChecked;
        updateText();
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (dialogTitle != null) {
            builder.setTitle(dialogTitle);
        }
        builder.setMultiChoiceItems(items, selection, this);
        builder.setPositiveButton("OK", null);
        builder.show();
        return true;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    /**
     * Replaces the items; nothing is picked afterwards.
     */
    public void setItems(String[] items) {
        this.items = items;
        this.selection = new boolean[items.length];
        updateText();
    }

    /**
     * Picks exactly the given items; names that are not among the items are ignored.
     */
    public void setSelectedItems(String[] selectedItems) {
        for (int i = 0; i < items.length; i++) {
            selection[i] = false;
            for (String selectedItem : selectedItems) {
                if (items[i].equals(selectedItem)) {
                    selection[i] = true;
                }
            }
        }
        updateText();
    }

    /**
     * The picked items, in the order of the items.
     */
    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                selected.add(items[i]);
            }
        }
        return selected;
    }

    /**
     * The positions of the picked items.
     */
    public List<Integer> getSelectedIndices() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                selected.add(i);
            }
        }
        return selected;
    }

    private void updateText() {
        adapter.clear();
        adapter.add(TextUtils.join(", ", getSelectedStrings()));
    }
}
