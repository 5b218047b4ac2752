package com.dorsatia.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.net.interactive.Phone;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import org.junit.Test;

/**
 * Jobs 2 and 3: login, guest, remembered and automatic login, registration.
 */
public class AccountsTest extends AppTest {

	@Test
	public void aMemberLogsInAndOpensTheMap() throws Exception {
		String name = newName();
		Phone other = new Phone();
		String id = other.register(name, "secret1", "小明", "男");
		other.close();
		GoogleMapActivity map = loginAs(name, "secret1");
		assertTrue(map != null);
		LBSApplication app = LBSApplication.instance;
		assertFalse(app.isGuest());
		assertEquals(id, app.getMemberInfo().getId());
		assertEquals("小明", StringUtil.deUnicode(app.getMemberInfo().getUserName()));
	}
}
