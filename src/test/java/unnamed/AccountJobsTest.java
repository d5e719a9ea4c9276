package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs J01-J06: start, log in, remember the password, forgotten password, new account, tour. */
public class AccountJobsTest {
    @AfterClass
    public static void end() throws Exception {
        exit();
        stopServer();
    }

    @Test
    public void startShowsTheSplashWhileLoadingThenTheLoginForm() throws Exception {
        stopServer();
        start(true);
        await(() -> top() instanceof SplashScreen, "the splash");
        await(() -> top() instanceof LoginScreen, "the login form");
        assertTrue(screen().contains("Welcome to Radar. Please log in."));
        assertEquals("Log in", top().title);
    }
}
