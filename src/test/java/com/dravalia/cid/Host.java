package com.dravalia.cid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import com.dravalia.callerid.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** The app as its page sees it: MainActivity started, its plug-ins reached as cordova.js reaches them. */
class Host {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final SystemWebView web = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    private final int secret = Integer.parseInt(prompt("", "gap_init:0"));
    private final Map<String, String> answers = new HashMap<>();
    private int calls;

    /** A prompt() of cordova.js, answered by Cordova's bridge. */
    private String prompt(String message, String value) {
        JsPromptResult r = new JsPromptResult(res -> { });
        chrome.onJsPrompt(web, "https://localhost/", message, value, r);
        return r.getStringResult();
    }

    /** cordova.exec(ok, fail, "CallerId", action, args); returns its callback id. */
    String exec(String action, Object... args) {
        String cb = "CallerId" + ++calls;
        read(prompt(new JSONArray(java.util.Arrays.asList(args)).toString(),
                "gap:" + new JSONArray().put(secret).put("CallerId").put(action).put(cb)));
        return cb;
    }

    /** Cordova's answer to callback cb, "<S|F><keep><status> <payload>", waited for as the page polls. */
    String answer(String cb) throws InterruptedException {
        for (int i = 0; i < 300 && !answers.containsKey(cb); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            read(prompt("0", "gap_poll:" + secret));
            if (!answers.containsKey(cb)) Thread.sleep(50);
        }
        assertNotNull("no answer for " + cb, answers.get(cb));
        return answers.remove(cb);
    }

    String call(String action, Object... args) throws InterruptedException {
        return answer(exec(action, args));
    }

    /** Splits Cordova's encoded queue: "<length> <status> <callbackId> <payload>" repeated. */
    private void read(String queue) {
        while (queue != null && !queue.isEmpty()) {
            int sp = queue.indexOf(' '), end = sp + 1 + Integer.parseInt(queue.substring(0, sp));
            String[] m = queue.substring(sp + 1, end).split(" ", 3);
            answers.put(m[1], m[0] + " " + m[2]);
            queue = queue.substring(end);
        }
    }
}
