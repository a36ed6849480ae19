/*
 * Tests ParameterStore's lookup order and persistence. A value set with persist true lives on
 * after resetInstance and is read back by a new instance from the context's storage. A value set
 * with persist false lasts only as long as its instance. A missing key falls back first to a
 * built-in default and then to the caller's default. The start URL key refuses any change and logs
 * a warning under the "Bastion" tag, and a null value throws.
 */
package com.lanmebex.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParameterStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops the singleton so the next test sees only stored and built-in values, not the
        // previous test's in-memory ones.
        ParameterStore.resetInstance();
    }

    @Test
    public void persistedValueIsReadBackByAFreshInstance() {
        ParameterStore.getInstance(context).setParameter("app.custom", "42", true);
        assertEquals("42", ParameterStore.getInstance(context).getParameter("app.custom"));

        // The next getInstance builds a new store, so "42" can only come from storage.
        ParameterStore.resetInstance();
        assertEquals("42", ParameterStore.getInstance(context).getParameter("app.custom"));
    }

    @Test
    public void unpersistedValueLivesOnlyInItsInstance() {
        ParameterStore.getInstance(context).setParameter(ParameterStore.Keys.WS_DEFAULT_RETRY, "7", false);
        assertEquals("7", ParameterStore.getInstance(context).getParameter(ParameterStore.Keys.WS_DEFAULT_RETRY));

        ParameterStore.resetInstance();
        // "2" is WS_DEFAULT_RETRY's built-in default, back once the unpersisted "7" is gone with
        // its instance.
        assertEquals("2", ParameterStore.getInstance(context).getParameter(ParameterStore.Keys.WS_DEFAULT_RETRY));
    }

    @Test
    public void fallsBackToBuiltInDefaultThenToCallersDefault() {
        ParameterStore store = ParameterStore.getInstance(context);
        assertEquals("^DEV.+$", store.getParameter(ParameterStore.Keys.DEV_KEY_PATTERN));
        assertNull(store.getParameter("no.such.key"));
        assertEquals("fallback", store.getParameterOrDefault("no.such.key", "fallback"));

        // An empty stored value counts as missing for getParameterOrDefault, so the caller's
        // default is used. A key with a built-in default, such as the read timeout of 10000,
        // ignores the caller's default.
        store.setParameter("empty.key", "", false);
        assertEquals("fallback", store.getParameterOrDefault("empty.key", "fallback"));
        assertEquals("10000", store.getParameterOrDefault(ParameterStore.Keys.WS_DEFAULT_READ_TIMEOUT, "fallback"));
    }

    @Test
    public void startUrlCannotBeChanged() {
        ParameterStore store = ParameterStore.getInstance(context);
        String original = store.getParameter(ParameterStore.Keys.WS_START_URL);

        // Refused even with persist true: the value read back stays the one from before the call.
        store.setParameter(ParameterStore.Keys.WS_START_URL, "https://elsewhere.invalid/", true);

        assertEquals(original, store.getParameter(ParameterStore.Keys.WS_START_URL));
        boolean warned = false;
        // ShadowLog keeps the log output; any message under the tag that names the start ws url
        // counts as the warning.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bastion")) {
            warned |= item.msg.contains("start ws url");
        }
        assertTrue(warned);
    }

    @Test(expected = NullPointerException.class)
    public void nullValueIsRejected() {
        ParameterStore.getInstance(context).setParameter("app.custom", null, true);
    }
}
