/*
 * Runs Robolectric tests over the shop: paging, sorting and class filtering of the product list on
 * the main tab; the title search and the search screen's pull-to-refresh; and the product detail
 * page with its menu, buy button and shop entry. shopTab opens the tab and waits for a
 * three-product first page. names() cuts each row to the text before its first '|'. showing()
 * reports whether any shown dialog is still visible, which the tests use to check that loading
 * dialogs close.
 */
package com.solvolio.health.shangcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvolio.health.AppTest;
import com.solvolio.health.MainActivity;
import com.solvolio.health.R;
import com.solvolio.health.widget.RefreshableView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ShopTest extends AppTest {

	static MainActivity shopTab() throws Exception {
		final MainActivity a = Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.buttonShangcheng).performClick();
		waitFor("the first page", () -> names(a).size() == 3);
		return a;
	}

	static ListView list(MainActivity a) {
		return (ListView) a.findViewById(R.id.list_view);
	}

	/** The product names the list shows, in order. */
	static List<String> names(MainActivity a) {
		List<String> rows = rows(list(a));
		for (int i = 0; i < rows.size(); i++) {
			rows.set(i, rows.get(i).split("\\|")[0]);
		}
		return rows;
	}

	/**
	 * Taps the view and waits until the names, joined as "[a, b, c]", equal the expected string.
	 */
	static void tapAndWait(final MainActivity a, int view, final String names) throws Exception {
		a.findViewById(view).performClick();
		waitFor(names, () -> names(a).toString().equals(names));
	}

	@Test
	public void browsesSortsFiltersAndPages() throws Exception {
		final MainActivity a = shopTab();
		assertEquals("[深海鱼油, 可调节哑铃, 计数跳绳]", names(a).toString());
		// A row joins its fields with '|': the name, then the price, the original price and the
		// buyer count.
		assertTrue(rows(list(a)).get(0), rows(list(a)).get(0).contains("¥128.00|¥158.00|0人已购买"));
		pull(list(a));
		// The pull-to-refresh is done only when the three rows are back and no dialog is still
		// showing.
		waitFor("the refresh and its dialog to end", () -> names(a).size() == 3 && !showing());

		// The no-op executor drops the task started by the comment-sort tap, so that fetch never
		// completes. The hot tap that follows replaces it, and its dialog must still close.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		a.findViewById(R.id.textViewComment).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		tapAndWait(a, R.id.textViewHot, "[可调节哑铃, 乳清蛋白粉, 复合维生素片]");
		assertFalse("the replaced fetch's dialog closes", showing());
		// A second tap on hot gives a different order from the first.
		tapAndWait(a, R.id.textViewHot, "[计数跳绳, 深海鱼油, 复合维生素片]");
		tapAndWait(a, R.id.textViewPrice, "[计数跳绳, 复合维生素片, 深海鱼油]");
		assertTrue(shown(a.findViewById(R.id.textViewPrice)).startsWith("价格"));

		// The second page adds 2 products, for 5. Another scroll to the end must open no new
		// dialog and add no rows.
		scrollToEnd(list(a));
		waitFor("the second page", () -> names(a).size() == 5);
		assertEquals("可调节哑铃", names(a).get(4));
		int dialogs = ShadowDialog.getShownDialogs().size();
		scrollToEnd(list(a));
		assertEquals("after the last page nothing is asked", dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(5, names(a).size());

		// Child 1 of the class popup is a class name. Picking it filters the list to 2 products,
		// and on reopening only child 1 shows the selected mark.
		a.findViewById(R.id.imageViewClass).performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		ViewGroup menu = (ViewGroup) popup.getContentView().findViewById(R.id.viewGroupMenu);
		assertEquals("健身器材", shown(menu.getChildAt(1)));
		menu.getChildAt(1).performClick();
		waitFor("the class filter", () -> names(a).size() == 2);
		assertEquals("[计数跳绳, 可调节哑铃]", names(a).toString());
		a.findViewById(R.id.imageViewClass).performClick();
		menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.viewGroupMenu);
		assertEquals(View.GONE, menu.getChildAt(0).findViewById(R.id.shangcheng_type_selected).getVisibility());
		assertEquals(View.VISIBLE, menu.getChildAt(1).findViewById(R.id.shangcheng_type_selected).getVisibility());
	}

	/** Whether a loading dialog still shows. */
	static boolean showing() {
		// Returns true for the first shown dialog that is still visible, and false when none is.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void titleSearchOpensTheSearchScreenWhichRefreshes() throws Exception {
		MainActivity a = shopTab();
		a.findViewById(R.id.imageViewRight).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchViewTitle).getVisibility());
		EditText box = (EditText) a.findViewById(R.id.editTextSearch);
		box.setText("跳绳");
		// Enter is sent as a down and an up event, and exactly one search activity must start.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertNull("one Enter starts one search", shadowOf(a).getNextStartedActivity());
		assertEquals(ShangchengSearchActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("跳绳", it.getStringExtra(ShangchengSearchActivity.KEY_WORD));

		final ShangchengSearchActivity s = Robolectric.buildActivity(ShangchengSearchActivity.class, it).setup().get();
		final ListView results = (ListView) s.findViewById(R.id.list_view);
		waitFor("the results", () -> rows(results).size() == 1);
		assertTrue(rows(results).get(0).startsWith("计数跳绳"));

		RefreshableView pull = (RefreshableView) s.findViewById(R.id.refreshable_view);
		long t = SystemClock.uptimeMillis();
		// The drag goes down at y 10, moves to y 600 and is released there. The label reads
		// release-to-refresh while held, refreshing after release and pull-to-refresh once done,
		// with still one result.
		pull.onTouch(results, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.onTouch(results, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
		assertTrue(shown(pull).contains(s.getString(R.string.pull_release_to_refresh)));
		pull.onTouch(results, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
		assertTrue(shown(pull).contains(s.getString(R.string.pull_refreshing)));
		waitFor("the refresh to end", () -> shown(pull).contains(s.getString(R.string.pull_pull_to_refresh)));
		assertEquals(1, rows(results).size());
	}

	@Test
	public void productDetailWithItsMenuShopAndOrder() throws Exception {
		MainActivity a = shopTab();
		// Position getHeaderViewsCount() + 1 is the second product.
		list(a).getAdapter().getView(list(a).getHeaderViewsCount() + 1, null, list(a)).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), it.getComponent().getClassName());
		final ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class, it).setup().get();
		assertTrue(shown(d.getWindow().getDecorView()).contains("可调节哑铃"));
		// Waits until webViewToKnow has loaded data and two review views are present.
		waitFor("the body and reviews", () -> shadowOf((WebView) d.findViewById(R.id.webViewToKnow)).getLastLoadDataWithBaseURL() != null
				&& ((ViewGroup) d.findViewById(R.id.layoutComment)).getChildCount() == 2);
		assertTrue(shadowOf((WebView) d.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data.contains("两公斤到十公斤"));
		assertTrue(shown(d.findViewById(R.id.layoutComment)).contains("小美|2025-09-15|有点重"));

		d.findViewById(R.id.imageViewMore).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.viewGroupMenu);
		// The detail menu has four items; item 1 starts an ACTION_CHOOSER intent.
		assertEquals(4, menu.getChildCount());
		menu.getChildAt(1).findViewById(R.id.textView).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());
		d.findViewById(R.id.imageViewMore).performClick();
		menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.viewGroupMenu);
		menu.getChildAt(2).findViewById(R.id.textView).performClick();
		// After the refresh item is tapped, child 0 of the review layout is visible at once and
		// then becomes hidden.
		assertEquals(View.VISIBLE, ((ViewGroup) d.findViewById(R.id.layoutComment)).getChildAt(0).getVisibility());
		waitFor("the refreshed reviews", () -> ((ViewGroup) d.findViewById(R.id.layoutComment)).getChildAt(0).getVisibility() == View.GONE);

		d.findViewById(R.id.buttonBuyNow).performClick();
		Intent order = shadowOf(d).getNextStartedActivity();
		assertEquals(SubmitOrderActivity.class.getName(), order.getComponent().getClassName());
		assertTrue(shown(Robolectric.buildActivity(SubmitOrderActivity.class, order).setup().get().getWindow().getDecorView())
				.contains("提交订单"));

		// Opening the shop starts ShopDetailActivity and finishes the detail screen; the shop
		// intro shows the shop's text.
		d.findViewById(R.id.buttonEnter).performClick();
		Intent shop = shadowOf(d).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		ShopDetailActivity sd = Robolectric.buildActivity(ShopDetailActivity.class, shop).setup().get();
		sd.findViewById(R.id.viewIntro).performClick();
		assertTrue(shown(sd.getWindow().getDecorView()).contains("北京朝阳医院"));
		assertTrue(d.isFinishing());
	}
}
