/*
 * Tests DevKeyManager's answer to whether the current API key is a development key, and its
 * evaluateCondition checks. The answer follows the DEV_KEY_PATTERN held in ParameterStore unless
 * setDevMode has set a flag, which then wins. An APP condition holds when the named package is
 * installed, and a SCHEME condition holds when some activity resolves a VIEW intent for the URI.
 * tearDown clears both singletons and the global key, so each test starts with no key, no flag and
 * only the built-in parameters.
 */
package com.lanmebex.android.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanmebex.android.Bastion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevKeyManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both managers are static singletons and the key is global, so without this a flag or key
        // from one test would carry into the next.
        DevKeyManager.resetInstance();
        ParameterStore.resetInstance();
        Bastion.setAPIKey(null);
    }

    @Test
    public void devKeyFollowsTheStoredPattern() {
        // "DEV-1234" matches the built-in pattern ^DEV.+$ and "PROD-1234" does not, so the same
        // manager answers true and then false with no flag set.
        Bastion.setAPIKey("DEV-1234");
        assertTrue(DevKeyManager.getInstance(context).isDevKey());

        Bastion.setAPIKey("PROD-1234");
        assertFalse(DevKeyManager.getInstance(context).isDevKey());
    }

    @Test
    public void storedFlagWinsOverThePattern() {
        Bastion.setAPIKey("DEV-1234");
        DevKeyManager manager = DevKeyManager.getInstance(context);
        // Once set, the flag decides alone: false while the key matches the pattern, and further
        // down true while it does not.
        manager.setDevMode(false);
        assertFalse(manager.isDevKey());

        Bastion.setAPIKey("PROD-1234");
        manager.setDevMode(true);
        assertTrue(manager.isDevKey());
    }

    @Test(expected = NullPointerException.class)
    public void missingKeyIsAnError() {
        // tearDown left the key null and no flag is set, so reading the pattern against it throws
        // instead of answering false.
        DevKeyManager.getInstance(context).isDevKey();
    }

    @Test
    public void appConditionAsksWhetherThePackageIsInstalled() {
        // Robolectric's package manager knows the app's own package, so APP holds for it and fails
        // for a package never installed.
        assertTrue(DevKeyManager.evaluateCondition(new Condition(Condition.Type.APP, context.getPackageName()), context));
        assertFalse(DevKeyManager.evaluateCondition(new Condition(Condition.Type.APP, "com.example.absent"), context));
    }

    @Test
    public void schemeConditionAsksWhetherAnActivityResolvesTheUri() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        // Only this exact VIEW intent gets a resolving activity, so the first SCHEME condition
        // holds and the other scheme, with no handler, does not.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("bastion://open")), info);

        assertTrue(DevKeyManager.evaluateCondition(new Condition(Condition.Type.SCHEME, "bastion://open"), context));
        assertFalse(DevKeyManager.evaluateCondition(new Condition(Condition.Type.SCHEME, "unknown://open"), context));
    }
}
