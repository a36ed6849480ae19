/*
 * Checks the order of steps inside internalDispose on a BaseContextService subclass. It must log
 * "internalDispose" under the subclass's simple name, then call dispose while the base context is
 * still set, and only then clear both the context and the logger. CountingService records how many
 * times dispose ran and which context it saw at that moment.
 */
package com.zentenia.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseContextServiceTest {

    static class CountingService extends BaseContextService {
        int disposed;
        Context contextSeenInDispose;

        CountingService(Context context) {
            super(context);
        }

        @Override
        public void dispose() {
            disposed++;
            // Captured inside dispose, so a null here would show that the context was cleared
            // before dispose ran.
            contextSeenInDispose = getBaseContext();
        }
    }

    @Test
    public void internalDisposeLogsDisposesThenDropsContextAndLogger() {
        Context context = RuntimeEnvironment.getApplication();
        CountingService service = new CountingService(context);

        service.internalDispose();

        assertEquals(1, service.disposed);
        assertSame(context, service.contextSeenInDispose);
        assertNull(service.getBaseContext());
        assertNull(service.logger);
        // ShadowLog keeps the Log calls made under Robolectric. The first entry under the tag
        // "CountingService" must be this message.
        assertEquals("internalDispose", ShadowLog.getLogsForTag("CountingService").get(0).msg);
    }
}
