/*
 * Unit tests for Des round trips, the MD5 helpers and GlobalVar.getWeek. They run under
 * Robolectric so getWeek can use the real application.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.valtetia.vpeizhen.base.Des;
import com.valtetia.vpeizhen.base.GlobalVar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GlobalVarTest extends StandIn {

	@Test
	public void desRoundTripsAndEmptyStaysEmpty() throws Exception {
		String enc = Des.encryptDES("123456", "YOUR_KEY");
		assertNotEquals("123456", enc);
		assertEquals("123456", Des.decryptDES(enc, "YOUR_KEY"));
		// An empty cipher text decrypts to "" without reaching the cipher.
		assertEquals("", Des.decryptDES("", "YOUR_KEY"));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", GlobalVar.MD5("abc"));
		// MD5_url must equal the MD5 of the id and the timestamp joined with nothing between them.
		assertEquals(GlobalVar.MD5("13800000001" + "2014-01-01 00:00:00"), GlobalVar.MD5_url("13800000001", "2014-01-01 00:00:00"));
	}

	@Test
	public void weekdays() {
		GlobalVar app = (GlobalVar) RuntimeEnvironment.getApplication();
		assertEquals("星期六", app.getWeek("2014-03-01"));
		// The time part is cut off, so this is parsed as 2014-03-02, a Sunday.
		assertEquals("星期天", app.getWeek("2014-03-02 10:00:00"));
		assertEquals("星期一", app.getWeek("2014-03-03"));
		// A date in another format fails strict parsing and gives "".
		assertEquals("", app.getWeek("03/03/2014"));
	}
}
