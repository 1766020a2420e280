package com.telsafen.geoworld.account;

import com.telsafen.geoworld.JobTestBase;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.activities.LoginActivity;
import com.telsafen.geoworld.activities.MainActivity;
import com.telsafen.geoworld.models.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends JobTestBase {

    @Test
    public void launchWhileSignedOutLeadsToLogin() throws Exception {
        MainActivity main = open(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logInReachesTheMainScreenWithTheUserStored() throws Exception {
        signIn("maria.lopez@geoworld.test");
        assertNotNull(User.getInstance());
        MainActivity main = open(MainActivity.class);
        assertNotNull(main.findViewById(R.id.navigation));
    }
}
