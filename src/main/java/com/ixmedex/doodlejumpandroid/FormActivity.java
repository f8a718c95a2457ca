/*
 * Shows a feedback form with name, email, message and category fields, prefilled from the starting
 * intent's extras, and returns the entered values to the caller once they pass validation.
 * onCreate builds a category spinner whose fourth array entry serves as a prompt. It fills the
 * fields and ties the soft keyboard to the message field's focus. sendFeedback reads the fields
 * back and marks every failing field with an error. Only when none fail does it set result code
 * 1001 with the values and the caller's statistics extras, and then finish; isValidEmail is its
 * email check.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drunsoft.burmaldjump.R;

public class FormActivity extends Activity {
    /**
     * Count of real categories; index 3 is the prompt entry, so a selected position equal to this
     * value means no category was chosen.
     */
    private int numOfCategories = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.feedback_form);
        super.onCreate(savedInstanceState);

        String[] items = this.getResources().getStringArray(R.array.feedbacktypelist);

        // getCount reports only three entries, so the dropdown lists indices 0 to 2 and the prompt
        // entry is never offered as a choice.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            @Override
            public int getCount() {
                // don't display last item. prompt
                return numOfCategories;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerFeedbackType = (Spinner)findViewById(R.id.SpinnerFeedbackType);
        spinnerFeedbackType.setAdapter(adapter);
        spinnerFeedbackType.setSelection(numOfCategories);

        EditText editTextName = (EditText)findViewById(R.id.EditTextName);
        EditText editTextEmail = (EditText)findViewById(R.id.EditTextEmail);
        final EditText editTextBody = (EditText)findViewById(R.id.EditTextFeedbackBody);

        final Bundle data = getIntent().getExtras();
        if(data != null) {

            if (data.getString("NAME") != null)
                editTextName.setText(data.getString("NAME"), TextView.BufferType.EDITABLE);

            if (data.getString("EMAIL") != null)
                editTextEmail.setText(data.getString("EMAIL"), TextView.BufferType.EDITABLE);

            if (data.getString("MESSAGE") != null)
                editTextBody.setText(data.getString("MESSAGE"), TextView.BufferType.EDITABLE);

            // Bundle.getInt gives 0 for a missing key, so extras without CATEGORY select the first
            // category instead of the prompt.
            spinnerFeedbackType.setSelection(data.getInt("CATEGORY"));
        }

        // The keyboard starts hidden; the listener below shows it when the message field gains
        // focus and hides it when focus leaves.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE) ;

        imm.showSoftInput(editTextBody, InputMethodManager.SHOW_IMPLICIT);
        editTextBody.setFocusable(true);
        editTextBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imm.showSoftInput(editTextBody, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(editTextBody.getWindowToken(), 0);
                }

            }
        });
    }

    /**
     * The public View-argument signature fits a click handler. It reads every field fresh on each
     * call and checks all four rules without stopping, so every error is shown at once.
     */
    public void sendFeedback(View v) {
        EditText editTextName = (EditText)findViewById(R.id.EditTextName);
        String name  = editTextName.getText().toString();

        EditText editTextEmail = (EditText)findViewById(R.id.EditTextEmail);
        String email  = editTextEmail.getText().toString();

        EditText editTextBody = (EditText)findViewById(R.id.EditTextFeedbackBody);
        String feedbackBody  = editTextBody.getText().toString();

        Spinner spinnerFeedbackType = (Spinner)findViewById(R.id.SpinnerFeedbackType);
        int categoryType = spinnerFeedbackType.getSelectedItemPosition();

        boolean hasError = false;

        if (!isValidEmail(email)) {
            editTextEmail.setError(getResources().getString(R.string.feedback_valid_email));
            hasError = true;
        }

        // The name needs at least three characters: "Al" fails and "Ali" passes.
        if (name.isEmpty() || name.length() <= 2) {
            editTextName.setError(getResources().getString(R.string.feedback_valid_name));
            hasError = true;
        }

        // The body must be 40 to 640 characters inclusive: 39 fails and 640 passes.
        if (feedbackBody.isEmpty() || feedbackBody.length() < 40 || feedbackBody.length() > 640) {
            editTextBody.setError(getResources().getString(R.string.feedback_valid_text));
            hasError = true;
        }

        // The error goes on the spinner's description label.
        if (categoryType == numOfCategories) {
            TextView categoryTitle = (TextView)findViewById(R.id.SpinnerDescription);
            categoryTitle.setError(getResources().getString(R.string.feedback_valid_category));
            hasError = true;
        }

        if (!hasError) {

            // Started without extras, the result carries no inventory and zero counts.
            Bundle data = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Intent resultIntent = new Intent();
            // Every '|' is removed from the three text values, so "a|b" is returned as "ab"; the
            // statistics extras below are passed through from the starting intent unchanged.
            resultIntent.putExtra("NAME", name.replaceAll("\\|", ""));
            resultIntent.putExtra("EMAIL", email.replaceAll("\\|", ""));
            resultIntent.putExtra("MESSAGE", feedbackBody.replaceAll("\\|", ""));
            resultIntent.putExtra("CATEGORY", categoryType);
            resultIntent.putExtra("INVENTORY", data.getString("INVENTORY"));
            resultIntent.putExtra("NUMBEROFSESSIONS", data.getInt("NUMBEROFSESSIONS"));
            resultIntent.putExtra("NUMBEROFACHIEVEMENTS", data.getInt("NUMBEROFACHIEVEMENTS"));
            resultIntent.putExtra("TOTALPLAYTIME", data.getInt("TOTALPLAYTIME"));
            setResult(1001, resultIntent);
            finish();
        }
    }

    /**
     * Null or empty input fails before matching; otherwise the whole text must match the platform
     * email pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
