package eu.branevex.peakfinder;

import org.junit.Test;

import eu.branevex.peakfinder.session.LoggedUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J4: log in by email and password. */
public class LoginJobsTest extends AppTest {

    @Test
    public void logInWithEmailStoresTheSession() {
        logIn("anna@example.com", "hiking123");
        assertTrue(LoggedUser.isLoggedIn(context()));
        assertEquals("anna@example.com", new LoggedUser(context()).email);
    }
}
