// Stand-in for the form validation library, whose served 2.0.3 lacks validateInvisibleViews: validates the view fields of
// a controller that carry the rule annotations of com.mobsandgeeks.saripaar.annotation, in @Order
// order, and reports the outcome to the listener before validate() returns.
package com.mobsandgeeks.saripaar;

import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Digits;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.mobsandgeeks.saripaar.annotation.Select;
import com.mobsandgeeks.saripaar.annotation.Url;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Validator {

    public interface ValidationListener {
        void onValidationSucceeded();

        void onValidationFailed(List<ValidationError> errors);
    }

    /** BURST reports every failing view; IMMEDIATE stops at the first one. */
    public enum Mode {
        BURST, IMMEDIATE
    }

    private final Object controller;
    private final List<Field> fields = new ArrayList<>();
    private ValidationListener validationListener;
    private Mode mode = Mode.BURST;
    private boolean validateInvisibleViews;

    public Validator(Object controller) {
        this.controller = controller;
        for (Class<?> type = controller.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (View.class.isAssignableFrom(field.getType()) && hasRuleAnnotation(field)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // A stable sort: fields without @Order keep their declaration order, after the ordered ones.
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return Integer.compare(order(a), order(b));
            }
        });
    }

    private static boolean hasRuleAnnotation(Field field) {
        for (Annotation annotation : field.getAnnotations())
            if (annotation.annotationType().getPackage() == Order.class.getPackage())
                return true;
        return false;
    }

    private static int order(Field field) {
        Order order = field.getAnnotation(Order.class);
        return order != null ? order.value() : Integer.MAX_VALUE;
    }

    public void setValidationListener(ValidationListener validationListener) {
        this.validationListener = validationListener;
    }

    public void setValidationMode(Mode mode) {
        this.mode = mode;
    }

    /** Whether views that are not shown on screen are validated too (by default they are skipped). */
    public void validateInvisibleViews(boolean validateInvisibleViews) {
        this.validateInvisibleViews = validateInvisibleViews;
    }

    public void validate() {
        validateTill(null);
    }

    /** Validates the fields in order up to and including the one holding view (all of them if none does). */
    public void validateTill(View view) {
        // Saripaar throws an IllegalStateException when validateTill is called, or validate runs
        // in IMMEDIATE mode, while any rule field lacks @Order. This stub never checks that: it
        // sorts the fields without @Order after the ordered ones and validates them in that order.
        List<ValidationError> errors = new ArrayList<>();
        for (Field field : fields) {
            View fieldView = (View) read(field);
            if (validateInvisibleViews || fieldView.isShown()) {
                List<String> messages = failedRuleMessages(field, fieldView);
                if (!messages.isEmpty()) {
                    errors.add(new ValidationError(fieldView, messages));
                    if (mode == Mode.IMMEDIATE)
                        break;
                }
            }
            if (fieldView == view)
                break;
        }
        if (errors.isEmpty())
            validationListener.onValidationSucceeded();
        else
            validationListener.onValidationFailed(errors);
    }

    private Object read(Field field) {
        try {
            return field.get(controller);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> failedRuleMessages(Field field, View view) {
        List<String> messages = new ArrayList<>();
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (field.isAnnotationPresent(Optional.class) && text != null && text.isEmpty())
            return messages;

        NotEmpty notEmpty = field.getAnnotation(NotEmpty.class);
        if (notEmpty != null && (notEmpty.trim() ? text.trim() : text).isEmpty())
            messages.add(notEmpty.message());
        Email email = field.getAnnotation(Email.class);
        if (email != null && !Patterns.EMAIL_ADDRESS.matcher(text).matches())
            messages.add(email.message());
        Url url = field.getAnnotation(Url.class);
        if (url != null && !Patterns.WEB_URL.matcher(text).matches())
            messages.add(url.message());
        Password password = field.getAnnotation(Password.class);
        if (password != null && text.length() < password.min())
            messages.add(password.message());
        ConfirmPassword confirmPassword = field.getAnnotation(ConfirmPassword.class);
        if (confirmPassword != null && !text.equals(passwordText()))
            messages.add(confirmPassword.message());
        Digits digits = field.getAnnotation(Digits.class);
        if (digits != null && !text.matches("[0-9]{1," + digits.integer() + "}"))
            messages.add(digits.message());
        Length length = field.getAnnotation(Length.class);
        if (length != null && (text.length() < length.min() || text.length() > length.max()))
            messages.add(length.message());
        Pattern pattern = field.getAnnotation(Pattern.class);
        if (pattern != null && !java.util.regex.Pattern.compile(pattern.regex()).matcher(text).matches())
            messages.add(pattern.message());
        Checked checked = field.getAnnotation(Checked.class);
        if (checked != null && !((Checkable) view).isChecked())
            messages.add(checked.message());
        Select select = field.getAnnotation(Select.class);
        if (select != null && ((AdapterView<?>) view).getSelectedItemPosition() <= 0)
            messages.add(select.message());
        return messages;
    }

    /** The text of the controller's @Password field. */
    private String passwordText() {
        for (Field field : fields)
            if (field.isAnnotationPresent(Password.class))
                return ((TextView) read(field)).getText().toString();
        return null;
    }
}
