/*
 * Walks a game's use of the verify dialog and prints each step: type a phone, ask for a code, wait
 * for the answer, take the six-digit code from the last recorded SMS, type it and confirm. The
 * game's handler prints what the dialog sends it.
 */
package mm.purchasesdk.verify;

import static org.robolectric.Shadows.shadowOf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ccit.mmwlan.MMClientSDK_ForPad;

import mm.purchasesdk.PurchaseRequest;
import mm.purchasesdk.core.Global;

/**
 * Example: a game opens the verify dialog, and a user gets a code, types it and confirms. The
 * signing SDK is the stand-in in stubs/, so the SMS is read from it. Run it with
 * mvn -B test -Dtest=VerifyCodeExample -Dsurefire.failIfNoSpecifiedTests=false -Dphone=13800138000
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyCodeExample {

	private TextView tip;

	@Test
	public void run() throws InterruptedException {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Global.setSignParam("example-sign-param");
		Handler gameHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("game received: what=" + msg.what + " (SID_SIGNED is "
						+ Global.SID_SIGNED + "), arg1=" + msg.arg1 + ", obj=" + msg.obj);
			}
		};
		VerifyCodeDialog dialog = new VerifyCodeDialog(game, new PurchaseRequest(),
				gameHandler, new Handler());
		dialog.show();
		// The tip is the only view of the seventh row.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		tip = (TextView) ((ViewGroup) rows.getChildAt(6)).getChildAt(0);

		// The phone system property picks the number, defaulting to a valid one.
		String phone = System.getProperty("phone", "13800138000");
		((EditText) dialog.findViewById(0)).setText(phone);
		dialog.findViewById(3).performClick();
		report("typed " + phone + " and tapped get code");
		// Polls up to 5 seconds for the request thread's answer, which the paused main looper
		// keeps queued until it is idled.
		for (int i = 0; i < 500 && !dialog.handler.hasMessages(0); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		report("waited for the answer");

		String sms = MMClientSDK_ForPad.getLastSms();
		System.out.println("SMS: " + sms);
		// String.valueOf turns a null SMS into text with no digits, so the run ends quietly when
		// the SDK has recorded no SMS.
		Matcher code = Pattern.compile("\\d{6}").matcher(String.valueOf(sms));
		if (!code.find()) {
			return;
		}
		((EditText) dialog.findViewById(1)).setText(code.group());
		dialog.findViewById(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		report("typed " + code.group() + " and tapped confirm");
		// A correct code is expected to close the dialog, so this prints false.
		System.out.println("dialog showing: " + dialog.isShowing());
	}

	/**
	 * Hidden tips, as at opening, print as (none).
	 */
	private void report(String step) {
		System.out.println(step + "; tip: "
				+ (tip.getVisibility() == View.VISIBLE ? tip.getText().toString().trim() : "(none)"));
	}
}
