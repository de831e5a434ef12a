package com.dravalia.cid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void appStartsWithPluginOnItsPage() throws Exception {
        Host app = new Host();
        assertEquals("https://localhost/index.html", app.web.getUrl());
        assertTrue(app.web.getCordovaWebView().getPluginManager().getPlugin("CallerId") instanceof CallerIdPlugin);
        String got = app.call("get");
        System.out.println("MainActivity: " + app.web.getUrl() + ", CallerId get -> " + got);
        assertTrue(got.startsWith("S01 "));
        assertEquals(35, new JSONObject(got.substring(4)).getInt("sdk"));
        // An unknown action answers with failure status F07 and the string Invalid action.
        assertEquals("F07 sInvalid action", app.call("nope"));
    }
}
