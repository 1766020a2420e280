// Stand-in for the form validation library, whose served 2.0.3 lacks validateInvisibleViews: the failed rules of one view.
package com.mobsandgeeks.saripaar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

public class ValidationError {

    private final View view;
    private final List<String> messages;

    ValidationError(View view, List<String> messages) {
        this.view = view;
        this.messages = messages;
    }

    public View getView() {
        return view;
    }

    /** The messages of the failed rules, one per line. */
    public String getCollatedErrorMessage(Context context) {
        return TextUtils.join("\n", messages);
    }
}
