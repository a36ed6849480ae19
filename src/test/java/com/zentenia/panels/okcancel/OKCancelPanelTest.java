/*
 * Checks that a locked OKCancelPanel answers an OK click with onLocked(true) instead of onOK, and
 * that both buttons work normally once it is unlocked. The Proxy listener records each call as its
 * method name plus its arguments. The exact list therefore pins which callbacks fired, their
 * order, and that the locked click produced nothing else.
 */
package com.zentenia.panels.okcancel;

import static org.junit.Assert.assertEquals;

import com.smsbackupandroid.lib.R;
import com.zentenia.panels.Structure;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OKCancelPanelTest {

	@Test
	public void lockedOkAsksToUnlockInsteadOfApplying() {
		OKCancelPanel panel = new OKCancelPanel(RuntimeEnvironment.getApplication());
		panel.setStructure(new Structure("OKCancel"));
		List<String> calls = new ArrayList<>();
		panel.setListener((IOkCancelListener)Proxy.newProxyInstance(IOkCancelListener.class.getClassLoader(),
				new Class<?>[] { IOkCancelListener.class }, (proxy, method, args) -> {
					// Methods without arguments get args null, so onOK records as "onOK" and
					// onLocked(true) as "onLocked[true]".
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
		panel.setLocked(true);
		panel.findViewById(R.id.btnOK).performClick();
		panel.setLocked(false);
		panel.findViewById(R.id.btnOK).performClick();
		panel.findViewById(R.id.btnCancel).performClick();
		assertEquals(Arrays.asList("onLocked[true]", "onOK", "onCancel"), calls);
	}
}
