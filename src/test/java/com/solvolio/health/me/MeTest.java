/*
 * Runs Robolectric tests over the personal tab and its screens. They cover the tab signed out and
 * signed in, login validation with the reset popup, resetting a forgotten password with an SMS
 * code, the settings actions (password change, reminders, feedback, sign-out) and the terms and
 * about pages. The tests drive screens by clicks and typed text, then wait for a toast, a
 * finishing activity or a change in the test server's state. They read that state through
 * server.user, server.feedback and server.issuedCode, and the signed-in uid through
 * app().getUid(). Activities started by a click are captured as intents and built by hand.
 */
package com.solvolio.health.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvolio.health.AppTest;
import com.solvolio.health.MainActivity;
import com.solvolio.health.R;
import com.solvolio.health.net.SimpleVolley;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MeTest extends AppTest {

	/**
	 * Opens MainActivity, taps the buttonWo tab and idles, so the tab's views are in place before
	 * callers query them.
	 */
	static MainActivity meTab() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.buttonWo).performClick();
		idle();
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Compares only the text of the most recent toast, so the wait fails if another toast replaces
	 * the expected one first.
	 */
	static void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loggedOutTabOffersLoginAndRegisterAndSixRows() throws Exception {
		MainActivity a = meTab();
		ListView list = (ListView) a.findViewById(R.id.listViewEntry);
		List<String> rows = rows(list);
		// Signed out, the list has six rows, and tapping row 1 also leads to LoginActivity.
		assertEquals(6, rows.size());
		assertEquals("我的帖子", rows.get(0));
		assertEquals("设置", rows.get(5));
		a.findViewById(R.id.textViewRegister).performClick();
		assertEquals(Register1Act.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.textViewLogin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusesEmptyFieldsOffersResetOnAWrongPasswordAndStoresTheUid() throws Exception {
		int listening = SimpleVolley.getInstance(app()).countObservers();
		final LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With both fields empty, the mobile alert comes first; the password alert appears only
		// after a mobile number is typed.
		l.findViewById(R.id.buttonLogin).performClick();
		waitForToast(l.getString(R.string.me_login_mobile_empty_alert));
		type(l, R.id.editTextUserName, "13800000001");
		l.findViewById(R.id.buttonLogin).performClick();
		waitForToast(l.getString(R.string.me_login_password_empty_alert));

		type(l, R.id.editTextPassword, "wrong");
		l.findViewById(R.id.buttonLogin).performClick();
		// A wrong password shows a popup, found through the application shadow, and its reset item
		// opens ResetPwdActivity.
		waitFor("the reset popup", () -> shadowOf(app()).getLatestPopupWindow() != null
				&& shadowOf(app()).getLatestPopupWindow().isShowing());
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_reset).performClick();
		assertEquals(ResetPwdActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());

		type(l, R.id.editTextPassword, "123456");
		// The correct password finishes the screen with RESULT_OK and stores uid "1".
		l.findViewById(R.id.buttonLogin).performClick();
		waitFor("the login", () -> l.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		assertEquals("1", app().getUid());
		assertEquals("the finished login stops listening", listening, SimpleVolley.getInstance(app()).countObservers());
		// The success toast is checked after the screen has finished.
		waitForToast("登录成功");
	}

	@Test
	public void loggedInHeaderShowsTheProfileAndOpensMyPage() throws Exception {
		signIn("13800000001", "123456");
		final MainActivity a = meTab();
		final View header = a.findViewById(R.id.imageViewVStatus);
		// The profile name appears inside listViewEntry's views, yet the row count stays six, so
		// the header is not counted as a row.
		waitFor("the profile", () -> shown(a.findViewById(R.id.listViewEntry)).contains("张医生"));
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(6, rows((ListView) a.findViewById(R.id.listViewEntry)).size());

		((View) header.getParent()).performClick();
		assertEquals(MeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(MeActivity.class).setup();

		final MySetupActivity settings = Robolectric.buildActivity(MySetupActivity.class).setup().get();
		// The settings screen masks the middle four digits: 13800000001 becomes 138****0001.
		waitFor("the masked phone", () -> "138****0001".equals(shown(settings.findViewById(R.id.getmobile))));
		// Opening settings must not clear the profile already shown on the tab.
		idle();
		assertTrue(shown(a.findViewById(R.id.listViewEntry)).contains("张医生"));
	}

	@Test
	public void resetsAForgottenPasswordWithTheIssuedCode() throws Exception {
		final ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
		// A seven-digit number is refused with the mobile error toast.
		type(r, R.id.editTextMobile, "1380000");
		r.findViewById(R.id.buttonGetSmsCode).performClick();
		waitForToast(r.getString(R.string.me_reset_pwd_mobile_err));

		type(r, R.id.editTextMobile, "13800000005");
		r.findViewById(R.id.buttonGetSmsCode).performClick();
		final View timer = r.findViewById(R.id.buttonGetSmsCode);
		// Once a valid number is sent, the button has no click listener while it counts down. It
		// shows 60 or 59, depending on when the check runs.
		assertFalse(timer.hasOnClickListeners());
		waitFor("the countdown", () -> shown(timer).matches("60|59"));
		// issuedCode returns the code the server sent to that number, and the test types it in.
		waitFor("the code", () -> server.issuedCode("13800000005") != null);
		type(r, R.id.editTextSms, server.issuedCode("13800000005"));
		type(r, R.id.editTextPwd, "newpass1");
		// A confirmation that differs from the new password shows the confirm alert; the matching
		// one finishes the screen and stores the password for user 5.
		type(r, R.id.editTextConfirmPwd, "newpass2");
		r.findViewById(R.id.buttonLogin).performClick();
		waitForToast(r.getString(R.string.me_login_confirm_empty_alert));
		type(r, R.id.editTextConfirmPwd, "newpass1");
		r.findViewById(R.id.buttonLogin).performClick();
		waitFor("the reset", () -> r.isFinishing());
		assertEquals("newpass1", server.user(5).getString("pwd"));
	}

	@Test
	public void settingsChangePasswordRemindersFeedbackAndLogout() throws Exception {
		// Signed out, the sign-out and password rows are hidden.
		ActivityController<MySetupActivity> loggedOut = Robolectric.buildActivity(MySetupActivity.class).setup();
		assertEquals(View.GONE, loggedOut.get().findViewById(R.id.rl_signout).getVisibility());
		assertEquals(View.GONE, loggedOut.get().findViewById(R.id.rl_pwd).getVisibility());
		loggedOut.pause().stop().destroy();

		signIn("13800000002", "abcdef");
		final MySetupActivity s = Robolectric.buildActivity(MySetupActivity.class).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl_signout).getVisibility());

		s.findViewById(R.id.rl_pwd).performClick();
		final MySetupPwdActivity p = Robolectric.buildActivity(MySetupPwdActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		type(p, R.id.oldpwd, "abcdef");
		// A three-character password fails the length check; seven characters pass. The two
		// differing entries then fail the match check.
		type(p, R.id.newpwd, "abc");
		type(p, R.id.newpwdagain, "abc");
		p.findViewById(R.id.finish).performClick();
		waitForToast(p.getString(R.string.pwdlength));
		type(p, R.id.newpwd, "7777777");
		type(p, R.id.newpwdagain, "7777778");
		p.findViewById(R.id.finish).performClick();
		waitForToast(p.getString(R.string.pwddif));
		type(p, R.id.newpwdagain, "7777777");
		p.findViewById(R.id.finish).performClick();
		waitFor("the change", () -> p.isFinishing());
		waitForToast("密码已修改");
		assertEquals("7777777", server.user(2).getString("pwd"));

		// Each tap on rl_message flips the user's msg flag on the server, first on and then off.
		// messagepre stays visible throughout.
		s.findViewById(R.id.rl_message).performClick();
		waitFor("reminders on", () -> server.user(2).getBoolean("msg"));
		s.findViewById(R.id.rl_message).performClick();
		waitFor("reminders off", () -> !server.user(2).getBoolean("msg"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.messagepre).getVisibility());

		// Feedback text typed on the advice screen must reach server.feedback before the thanks
		// toast.
		s.findViewById(R.id.rl_feedback).performClick();
		final MySetUpAdviceActivity f = Robolectric.buildActivity(MySetUpAdviceActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		type(f, R.id.edit_text, "希望增加夜间模式");
		f.findViewById(R.id.textViewRight).performClick();
		waitFor("the feedback", () -> f.isFinishing());
		assertTrue(server.feedback.contains("希望增加夜间模式"));
		waitForToast("感谢您的反馈");

		ConnectivityManager net = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// With no active network, tapping sign-out leaves the dialog closed. Once the saved
		// network is restored, sign-out finishes the screen and clears the uid.
		shadowOf(net).setActiveNetworkInfo(null);
		s.findViewById(R.id.rl_signout).performClick();
		assertFalse("offline, the sign-out dialog closes", ShadowDialog.getLatestDialog().isShowing());
		shadowOf(net).setActiveNetworkInfo(online);
		s.findViewById(R.id.rl_signout).performClick();
		waitFor("the logout", () -> s.isFinishing());
		assertNull(app().getUid());
	}

	@Test
	public void serviceTermsAndAboutUs() {
		// Runs signed out; the about page must not contain the feedback entry text.
		MySetupActivity s = Robolectric.buildActivity(MySetupActivity.class).setup().get();
		s.findViewById(R.id.rl_service).performClick();
		MySetUpServiceActivity terms = Robolectric.buildActivity(MySetUpServiceActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		assertTrue(shown(terms.getWindow().getDecorView()).contains("服务协议"));
		s.findViewById(R.id.rl_aboutus).performClick();
		MySetUpUsActivity us = Robolectric.buildActivity(MySetUpUsActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		assertTrue(shown(us.getWindow().getDecorView()).contains("关于我们"));
		assertFalse(shown(us.getWindow().getDecorView()).contains("意见反馈"));
	}
}
