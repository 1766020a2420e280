/*
 * Drives the two-step registration screen. An email step sends known addresses back to login;
 * after it, the full form's validation, saved result and terms links are checked. openRegister
 * reaches the screen through the login screen's button, and fullForm submits a new address and
 * waits for the rest of the form to appear. Saved data is read from server.store and shared
 * preferences. fetch downloads a page over HTTP so that tests, including MenuTest, can check the
 * text a WebView would show.
 */
package com.telsafen.geoworld.account;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telsafen.geoworld.BackendTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.activities.RegisterActivity;
import com.telsafen.geoworld.activities.WebViewBrowserActivity;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.telsafen.geoworld.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends BackendTestBase {

    /** From the login screen to the register screen's e-mail step. */
    private RegisterActivity openRegister() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.registerBtn).performClick();
        // The register screen is opened from the intent the login button started, so it gets the
        // extras the app really passes.
        return open(shadowOf(login).getNextStartedActivity());
    }

    private RegisterActivity fullForm(String email) throws Exception {
        RegisterActivity register = openRegister();
        type(register, R.id.email, email);
        register.findViewById(R.id.submitEmailBtn).performClick();
        // The rest of the form becomes visible only after the email step is answered, so every
        // later field depends on this wait.
        waitUntil(() -> register.findViewById(R.id.formExceptEmail).getVisibility() == View.VISIBLE);
        return register;
    }

    @Test
    public void aKnownAddressGoesBackToLogin() throws Exception {
        RegisterActivity register = openRegister();
        type(register, R.id.email, "jonas.weber@geoworld.test");
        register.findViewById(R.id.submitEmailBtn).performClick();
        // A known email sends the user back to login, which shows a notice and keeps the address
        // in its email field.
        Intent next = nextStarted(register);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = open(next);
        waitUntil(() -> shows(login, "Account already exists"));
        assertEquals("jonas.weber@geoworld.test", ((TextView) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void registerANewAccountEndsOnTheMainScreen() throws Exception {
        RegisterActivity register = fullForm("ana.silva@geoworld.test");
        // Names are typed in lower case, and the asserts below expect them stored capitalised as
        // "Ana" and "Silva".
        type(register, R.id.firstName, "ana");
        type(register, R.id.lastName, "silva");
        type(register, R.id.password, "rocks2024");
        type(register, R.id.passwordConfirmation, "rocks2024");
        // The month argument is zero-based: 3 here is stored as April, giving 1990-04-23.
        Forms.pickDate(register, R.id.textDate, 1990, 3, 23);
        register.findViewById(R.id.female).performClick();
        Forms.select(register, R.id.title, "Ms.");
        Forms.select(register, R.id.industry, "Mining");
        Forms.pickPlace(register, R.id.location, "Porto, Portugal", "41.15", "-8.61");
        ((CheckBox) register.findViewById(R.id.termsOfServiceCheckBox)).setChecked(true);
        register.findViewById(R.id.registerBtn).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        JsonObject stored = server.store.first("users", u -> "ana.silva@geoworld.test".equals(u.get("email").getAsString()));
        int id = stored.get("id").getAsInt();
        JsonObject profile = server.store.get("profiles", id);
        assertEquals("Ana", profile.get("first_name").getAsString());
        assertEquals("Silva", profile.get("last_name").getAsString());
        assertEquals("Female", profile.get("gender").getAsString());
        assertEquals("Ms.", profile.get("title").getAsString());
        // The "Mining" choice is stored as industry id 1.
        assertEquals(1, profile.get("industry_id").getAsInt());
        assertTrue(profile.get("date_of_birth").getAsString().startsWith("1990-04-23"));
        assertEquals("Porto, Portugal", profile.getAsJsonObject("location").get("label").getAsString());
        assertEquals(41.15, profile.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
        // The server's record holds the password exactly as typed.
        assertEquals("rocks2024", stored.get("password").getAsString());

        // The new user is stored with the token the stand-in issued for them.
        assertEquals(id, User.getInstance().getId());
        assertEquals(stored.get("api_token").getAsString(),
                SharedPreferenceHelper.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "API_TOKEN", null));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(RuntimeEnvironment.getApplication(), "UPDATE_DONE", false));
    }

    @Test
    public void theFormChecksNamesPasswordsTermsAndTheHints() throws Exception {
        RegisterActivity register = fullForm("ana.silva@geoworld.test");
        // The digit breaks the first-name format, and the confirmation below differs from the
        // password. Terms, title and industry are left unset.
        type(register, R.id.firstName, "An4");
        type(register, R.id.lastName, "Silva");
        type(register, R.id.password, "rocks2024");
        type(register, R.id.passwordConfirmation, "rocks2025");
        Forms.pickDate(register, R.id.textDate, 1990, 3, 23);
        Forms.pickPlace(register, R.id.location, "Porto, Portugal", "41.15", "-8.61");
        register.findViewById(R.id.registerBtn).performClick();
        // The wait ends when the first-name error appears; the other errors are checked after it.
        waitUntil(() -> Forms.error(register, R.id.firstNameInputLayout) != null);

        assertEquals("The first name format is invalid.", Forms.error(register, R.id.firstNameInputLayout));
        assertTrue(Forms.error(register, R.id.passwordConfirmationInputLayout) != null);
        // The password itself passes; only its confirmation is flagged.
        assertNull(Forms.error(register, R.id.passwordInputLayout));
        // Missing terms, industry and title are each reported by a toast rather than by a field
        // error.
        assertTrue(ShadowToast.showedToast("You must agree to the terms of service."));
        assertTrue(ShadowToast.showedToast("You must select Industry."));
        assertTrue(ShadowToast.showedToast("You must select Title."));

        // Choosing "Female" offers the titles for women only.
        register.findViewById(R.id.female).performClick();
        Spinner title = register.findViewById(R.id.title);
        assertFalse(contains(title, "Mr."));
        assertTrue(contains(title, "Mrs."));
        // No user with this email exists on the server, so the invalid form registered nothing.
        assertNull(server.store.first("users", u -> "ana.silva@geoworld.test".equals(u.get("email").getAsString())));
    }

    private static boolean contains(Spinner spinner, String item) {
        // Items are compared with equals, so a label must match exactly to count.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTermsAndPrivacyLinksOpenTheStandInsPages() throws Exception {
        RegisterActivity register = fullForm("ana.silva@geoworld.test");
        TextView text = register.findViewById(R.id.termsPrivacyText);
        // The order of the spans in the text decides which link is terms and which is privacy, and
        // it must match the arrays below.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        String[] pages = {"/terms", "/privacy"};
        String[] titles = {"Terms of Service", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            // Calling onClick on the span acts as a tap on that link.
            links[i].onClick(text);
            Intent next = shadowOf(register).getNextStartedActivity();
            assertEquals(WebViewBrowserActivity.class.getName(), next.getComponent().getClassName());
            WebViewBrowserActivity browser = open(next);
            assertFalse(browser.isFinishing());
            String url = shadowOf((WebView) browser.findViewById(R.id.web_view_browser)).getLastLoadedUrl();
            assertEquals(server.url(pages[i] + "?mobile=1"), url);
            assertTrue(fetch(url).contains(titles[i]));
        }
    }

    static String fetch(String url) throws Exception {
        // try-with-resources closes the stream; the body is decoded as UTF-8, and a failed request
        // throws out of the test.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
