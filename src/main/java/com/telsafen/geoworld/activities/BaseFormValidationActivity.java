/*
 * Base for form screens that validate their fields with a Saripaar Validator before sending a
 * request. onCreate reads mode from the intent and wires the validator to this activity as its
 * listener. Subclasses then fill formInputLayoutMap and set form so that errors are shown on the
 * right layouts and the view can scroll to them. submit runs validation, which sets isValidForm
 * through the listener callbacks, and calls performRequest only when the form is valid and no
 * submission is in flight. Back navigation asks for confirmation first.
 */
package com.telsafen.geoworld.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.models.enums.Mode;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseFormValidationActivity extends BaseActivity implements Validator.ValidationListener {
	protected Validator validator;
	protected boolean isValidForm = false;
	protected ScrollView form;
	protected boolean isFormSubmitting = false;
	protected Mode mode;
	protected Object formEntity;
	protected HashMap<String, TextInputLayout> formInputLayoutMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.isBackable = true;
		this.isMenuEnabled = false;
		this.shouldShowLogo = false;
		this.mode = (Mode) getIntent().getSerializableExtra("mode");

		this.visibleOptionMenuItemIds.add(R.id.check_btn);
		super.onCreate(savedInstanceState);

		// The map is created only here, so subclasses must add entries after calling
		// super.onCreate.
		formInputLayoutMap = new HashMap<>();

		validator = new Validator(this);

		validator.setValidationListener(this);
		// In IMMEDIATE mode the validator stops at the first failing rule.
		validator.setValidationMode(Validator.Mode.IMMEDIATE);
	}

	/**
	 * validate fields on text change
	 */
	protected void setValidateOnFieldChange() {
		// Expects the structure TextInputLayout, then FrameLayout, then EditText; layouts built
		// any other way get no watcher.
		for (final TextInputLayout inputLayout : this.formInputLayoutMap.values()) {
			View maybeFrameLayout = inputLayout.getChildAt(0);
			if (maybeFrameLayout instanceof FrameLayout) {
				View maybeEditText = ((FrameLayout) maybeFrameLayout).getChildAt(0);
				if (maybeEditText instanceof EditText) {

					final View myChild = maybeEditText;
					((EditText) maybeEditText).addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							// validateTill checks the @Order-ed fields up to this one, so editing
							// a later field also rechecks the earlier ones.
							BaseFormValidationActivity.this.validator.validateTill(myChild);
						}
					});
				}
			}
		}
	}

	abstract void performRequest();

	abstract void fillFormFields();

	/**
	 * perform field validations and, if the form is valid and not already
	 * being submitted, perform the request
	 */
	protected void submit() {

		this.validator.validate();

		// isValidForm is read right after validate(), and the listener callbacks below set it.
		if (this.isValidForm && !isFormSubmitting) {
			// The flag is set before the request so repeated taps do not send duplicates;
			// subclasses must clear it on failure to allow a retry.
			isFormSubmitting = true;
			performRequest();
		}

	}

	@Override
	public void onValidationSucceeded() {
		this.removeErrorMessages();
		this.isValidForm = true;
	}

	@Override
	public void onValidationFailed(List<ValidationError> errorsList) {

		this.isValidForm = false;
		ArrayList<View> errorViews = this.basicOnValidationFailed(errorsList, this.formInputLayoutMap);
		if (!errorViews.isEmpty()) {
			// Scrolls the form to the first view reported with an error.
			this.focusOnView(errorViews.get(0), this.form);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// After submit, control falls through to default, so the check item is also passed to
			// the superclass handler.
			case R.id.check_btn:
				this.submit();
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void removeErrorMessages() {
		for (TextInputLayout inputLayout : this.formInputLayoutMap.values()) {
			inputLayout.setError(null);
			inputLayout.setErrorEnabled(false);
		}

	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Are you sure you want to go back?");
		builder.setMessage("Any unsaved changes will be lost");


		builder.setCancelable(true);

		builder.setPositiveButton(
				"YES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// The screen is left only after YES; NO or cancelling the dialog keeps the
						// form open.
						BaseFormValidationActivity.super.onBackPressed();

					}
				});

		builder.setNegativeButton(
				"NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

}
