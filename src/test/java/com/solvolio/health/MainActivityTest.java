package com.solvolio.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.solvolio.health.widget.BottomView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

	@Test
	public void startsWithFourTabsAndHomePage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof HealthApplication);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		int[] tabs = { R.id.buttonJingxuan, R.id.buttonShangcheng, R.id.buttonHuati, R.id.buttonWo };
		for (int id : tabs) {
			BottomView tab = (BottomView) activity.findViewById(id);
			assertEquals(View.VISIBLE, tab.getVisibility());
			assertEquals(id == R.id.buttonJingxuan, tab.isSelected());
		}
		assertEquals("file:///android_asset/www/index.html",
				shadowOf(activity.cwv).getLastLoadedUrl());
	}
}
