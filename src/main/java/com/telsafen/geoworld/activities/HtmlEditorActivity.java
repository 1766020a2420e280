package com.telsafen.geoworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.EditText;

import com.telsafen.geoworld.R;

/**
 * Edits the HTML of the "html_content" extra as formatted text and, on the check button, returns
 * RESULT_OK with the edited HTML under "html_content". Back returns RESULT_CANCELED, so the caller
 * keeps its content.
 */
public class HtmlEditorActivity extends BaseActivity {

    private EditText htmlEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        name = "Editor";
        visibleOptionMenuItemIds.add(R.id.check_btn);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_editor);

        htmlEditor = (EditText) findViewById(R.id.html_editor_text);

        String htmlContent = getIntent().getStringExtra("html_content");
        if (htmlContent != null) {
            htmlEditor.setText(Html.fromHtml(htmlContent));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check_btn) {
            // Empty text gives "", which the callers treat as no content.
            setResult(RESULT_OK, new Intent().putExtra("html_content", Html.toHtml(htmlEditor.getText())));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
