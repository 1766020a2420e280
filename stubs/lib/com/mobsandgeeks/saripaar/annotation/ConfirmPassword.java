// Stand-in for the form validation library, whose served 2.0.3 lacks validateInvisibleViews: the field's text must equal that of the @Password field.
package com.mobsandgeeks.saripaar.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfirmPassword {
    String message() default "Passwords do not match";
}
