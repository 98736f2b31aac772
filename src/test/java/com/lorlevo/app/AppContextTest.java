/*
 * Checks that a new application start with a stored OP number fetches that number's SIP info from
 * the server and saves it. The stored password is replaced, while the stored user id and account
 * are kept.
 */
package com.lorlevo.app;

import static org.junit.Assert.assertEquals;

import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void appStartWithStoredOpNumberRefreshesStoredSipInfo() throws Exception {
        UserInfo stored = new UserInfo();
        stored.setUserId("100001");
        stored.setSip_account("80861001");
        stored.setSip_pass("old");
        AppContext.saveUserInfo(stored);
        PreferenceUtils.setString("op_number", "80861001");
        // Asks the server directly for the password it hands out, so the test knows which value to
        // wait for.
        String password = new JSONObject(TestSupport.post(AppConfig.URL_OP_GET_SIP_INFO, "{\"op_number\":\"80861001\"}"))
                .getJSONObject("data").getString("sip_password");

        // The process starts again: Android creates the application.
        ((AppContext) RuntimeEnvironment.getApplication()).onCreate();
        // The request from onCreate is answered on another thread; waitFor runs the main looper
        // until the in-memory user has the new password.
        TestSupport.waitFor(() -> password.equals(AppContext.getUserInfo().getSip_pass()));

        // Reads the saved copy from preferences rather than the in-memory one. Host, port and
        // alive URL were not in the stored user, so they came with the refresh.
        UserInfo saved = PreferenceUtils.getUserInfo(RuntimeEnvironment.getApplication());
        assertEquals(password, saved.getSip_pass());
        assertEquals("100001", saved.getUserId());
        assertEquals("80861001", saved.getSip_account());
        assertEquals("sip.example", saved.getSip_host());
        assertEquals("5060", saved.getSip_port());
        assertEquals(AppConfig.URL_SIP_ALIVE, saved.getSip_alive_url());
    }
}
