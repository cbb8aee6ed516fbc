/*
 * Robolectric tests of VerifyCodeDialog, driven through view ids: 0 phone, 1 code, 2 device name,
 * 3 get code, 4 confirm, 5 cancel. Code requests answer from another thread, so tests wait for the
 * answer to be queued on dialog.handler and then idle the paused main looper; idleFor moves the
 * fake clock to drive the countdown.
 */
package mm.purchasesdk.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.vo.SignView;

import mm.purchasesdk.PurchaseRequest;
import mm.purchasesdk.core.Global;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeDialogTest {

	private final PurchaseRequest request = new PurchaseRequest();

	private final List<Message> received = new ArrayList<Message>();

	private Activity activity;

	private VerifyCodeDialog dialog;

	@Before
	public void openDialog() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Global.setSignParam("sign");
		// The countdown is static: start each test with none left over from another.
		CountdownTimer.seconds = 0;
		Handler resultHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a message after handleMessage returns, so a copy is kept.
				received.add(Message.obtain(msg));
			}
		};
		dialog = new VerifyCodeDialog(activity, request, resultHandler, new Handler());
		dialog.show();
		idle();
	}

	@Test
	public void opensWithEveryRowAndItsArt() {
		// The dialog's root view; its first child holds the nine rows.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content))
				.getChildAt(0);
		assertNotNull(content.getBackground());
		ViewGroup rows = (ViewGroup) content.getChildAt(0);
		// title, hint, phone, device name, code, divider, tip, buttons, bottom bar
		assertEquals(9, rows.getChildCount());
		assertNotNull(((ImageView) rows.getChildAt(0)).getDrawable());
		assertNotNull(((ImageView) rows.getChildAt(8)).getDrawable());
		assertEquals(View.GONE, ((ViewGroup) rows.getChildAt(6)).getChildAt(0).getVisibility());
		assertEquals(Build.DEVICE, ((TextView) dialog.findViewById(2)).getText().toString());
		assertNotNull(dialog.findViewById(0).getBackground());
		assertNotNull(dialog.findViewById(2).getBackground());
		assertEquals("获取授权码", button(3).getText().toString());
		assertEquals("确 认", button(4).getText().toString());
		assertEquals("取 消", button(5).getText().toString());
		for (int id = 3; id <= 5; id++) {
			assertNotNull(button(id).getBackground());
		}

		// Back is expected to leave the dialog open.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void tapPastTheTextOfANearlyFullFieldClearsIt() {
		EditText phone = edit(0);
		phone.setText("13800138000");
		// The field is 5 pixels wider than text plus right padding, so the text nearly fills it; a
		// tap at half the text width keeps it, one 2 pixels past its end clears it.
		int textWidth = (int) phone.getPaint().measureText("13800138000");
		phone.layout(0, 0, textWidth + phone.getPaddingRight() + 5, 40);

		tap(phone, textWidth / 2);
		assertEquals("13800138000", phone.getText().toString());
		tap(phone, textWidth + 2);
		assertEquals("", phone.getText().toString());
	}

	@Test
	public void malformedNumberShowsItsTipAndSendsNoRequest() throws InterruptedException {
		// Ten digits fail PhoneValidator's 11-digit rule.
		edit(0).setText("1380013800");
		button(3).performClick();
		// Gives any request thread time to answer before the UI thread runs.
		Thread.sleep(100);
		idle();

		assertEquals(Color.RED, tip("您输入的手机号码错误").getCurrentTextColor());
		assertEquals(Color.RED, edit(0).getCurrentTextColor());
		assertTrue(button(3).isClickable());
		assertFalse(dialog.handler.hasMessages(0));
	}

	@Test
	public void emptyNumberShowsItsTipAndSendsNoRequest() throws InterruptedException {
		button(3).performClick();
		Thread.sleep(100);
		idle();

		assertEquals(Color.RED, tip("手机号码不能为空").getCurrentTextColor());
		assertTrue(button(3).isClickable());
		// seconds stays 0, so no countdown started.
		assertEquals(0, CountdownTimer.seconds);
		assertFalse(dialog.handler.hasMessages(0));
	}

	@Test
	public void validNumberGetsTheCodeAndCountsDownOnTheButton() throws InterruptedException {
		requestCode("13800138000");
		assertEquals(Color.BLUE, tip("短信已经下发").getCurrentTextColor());
		// The first tick shows 45 and leaves 44; each tick shows one less, and the tick 45 seconds
		// in finds 0 and restores the label.
		assertEquals("45秒", button(3).getText().toString());
		assertFalse(button(3).isClickable());
		idleFor(1);
		assertEquals("44秒", button(3).getText().toString());

		idleFor(44);
		assertEquals("获取授权码", button(3).getText().toString());
		assertTrue(button(3).isClickable());
	}

	@Test
	public void resultOneShowsTheSdkMessageAndLetsTheButtonTakeClicksWithFiveSecondsLeft()
			throws InterruptedException {
		requestCode("13800138000");
		// Result code 1 with the SDK's message, posted as RequestCodeTask posts an answer.
		dialog.handler.obtainMessage(0, new SignView(1, "请稍后再试")).sendToTarget();
		idle();

		assertNotNull(tip("请稍后再试"));
		assertTrue(button(3).isClickable());
		// Each tick shows the current seconds, so seeing 5 means result 1 cut the running count to
		// 5.
		idleFor(1);
		assertEquals("5秒", button(3).getText().toString());
	}

	@Test
	public void theIssuedCodeSignsTheDeviceAndTellsTheGame() throws InterruptedException {
		requestCode("13800138000");
		// The first six digits of the recorded SMS are the code issued for this phone.
		Matcher code = Pattern.compile("\\d{6}").matcher(MMClientSDK_ForPad.getLastSms());
		assertTrue(code.find());
		edit(1).setText(code.group());
		button(4).performClick();
		idle();

		assertEquals(1, received.size());
		assertEquals(Global.SID_SIGNED, received.get(0).what);
		assertEquals(0, received.get(0).arg1);
		assertSame(request, received.get(0).obj);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aWrongOrBlankCodeKeepsTheDialogOpen() throws InterruptedException {
		requestCode("13800138000");
		// x is not the issued code: a retry tip shows and get code is usable again.
		edit(1).setText("x");
		button(4).performClick();
		assertNotNull(tip("申请失败，请重新申请"));
		assertTrue(button(3).isClickable());

		// A blank code has its own tip; neither attempt reaches the game.
		edit(1).setText(" ");
		button(4).performClick();
		assertNotNull(tip("授权码不能为空"));
		idle();
		assertTrue(received.isEmpty());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void cancelClosesTheDialogAndEndsTheCountdown() throws InterruptedException {
		requestCode("13800138000");
		// Cancel must drop the SMS observer and zero seconds, so the next tick finds 0 and
		// restores the button.
		button(5).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(activity.getContentResolver())
				.getContentObservers(Uri.parse("content://sms/")).isEmpty());

		idleFor(1);
		assertEquals(0, CountdownTimer.seconds);
		assertEquals("获取授权码", button(3).getText().toString());
		assertTrue(button(3).isClickable());
	}

	@Test
	public void anIncomingSmsFillsTheCodeField() {
		edit(0).setText("13800138000");
		// The code is picked out of surrounding text and the field takes focus; a bare six-digit
		// body works too.
		receiveSms("您的授权码【：123456】，请勿泄露");
		assertEquals("123456", edit(1).getText().toString());
		assertTrue(edit(1).isFocused());

		receiveSms("654321");
		assertEquals("654321", edit(1).getText().toString());
	}

	private void receiveSms(final String body) {
		// A fake inbox cursor whose first row's body is the given text.
		shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"),
				new BaseCursor() {
					@Override
					public boolean moveToFirst() {
						return true;
					}

					@Override
					public String getString(int column) {
						return body;
					}

					@Override
					public void close() {
					}
				});
		// The dialog's observer on this uri reads the inbox; idle delivers the body it posts.
		activity.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
		idle();
	}

	private void requestCode(String phone) throws InterruptedException {
		edit(0).setText(phone);
		button(3).performClick();
		waitForRequest();
	}

	/** Waits for RequestCodeTask's answer, then lets the UI thread show it. */
	private void waitForRequest() throws InterruptedException {
		// Polls up to 5 seconds, 500 times 10 ms; the paused looper keeps the answer queued until
		// idle.
		for (int i = 0; i < 500 && !dialog.handler.hasMessages(0); i++) {
			Thread.sleep(10);
		}
		idle();
	}

	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, at y 10 inside the 40-pixel-high field.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
	}

	/** The visible tip that contains the text, or null. */
	private TextView tip(String text) {
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : (TextView) found.get(0);
	}

	private Button button(int id) {
		return (Button) dialog.findViewById(id);
	}

	private EditText edit(int id) {
		return (EditText) dialog.findViewById(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int seconds) {
		// Advancing the clock runs the countdown's delayed ticks as they fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
