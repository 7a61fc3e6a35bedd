/*
 * Checks that the Robolectric application is the VollyLibrary singleton, and that
 * cancelAllRequests cancels only the requests queued under the given tag.
 */
package com.jaltemex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VollyLibraryTest {

    @Test
    public void theApplicationsQueueCancelsByTag() {
        VollyLibrary app = (VollyLibrary) RuntimeEnvironment.getApplication();
        assertSame(app, VollyLibrary.getInstance());
        // Both requests use the same URL, so only their tags tell them apart.
        Request<String> tagged = new StringRequest("http://127.0.0.1:9/", r -> { }, e -> { });
        Request<String> other = new StringRequest("http://127.0.0.1:9/", r -> { }, e -> { });
        app.addToRequestQueue(tagged, "sign-in");
        app.addToRequestQueue(other, "other");
        // Cancelling by tag marks the request as cancelled immediately, so no network answer is
        // needed before the checks.
        app.cancelAllRequests("sign-in");
        assertTrue(tagged.isCanceled());
        assertFalse(other.isCanceled());
    }
}
