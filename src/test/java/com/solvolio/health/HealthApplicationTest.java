/*
 * Application start-up is expected to send the device serial to the test server, and the test
 * polls the server's device list through waitFor until it appears or ten seconds pass.
 */
package com.solvolio.health;

import com.solvolio.health.tools.Utils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HealthApplicationTest extends AppTest {

	@Test
	public void startUpRegistersTheDeviceSerial() throws Exception {
		final String serial = Utils.getSerial(RuntimeEnvironment.getApplication());
		waitFor("device registration", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.devices.contains(serial);
			}
		});
	}
}
