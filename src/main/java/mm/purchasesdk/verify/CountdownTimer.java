package mm.purchasesdk.verify;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * Counts down on the get-code button once a second, on the UI thread. The dialog writes seconds
 * directly; a write takes effect on the next tick, and 0 ends the count.
 */
public class CountdownTimer implements Runnable {

	/**
	 * Static, so every timer reads the same count, and a write from anywhere changes the one that
	 * is running.
	 */
	public static int seconds;

	private final int count;

	private final VerifyCodeDialog dialog;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Button button;

	public CountdownTimer(int count, VerifyCodeDialog dialog) {
		this.count = count;
		this.dialog = dialog;
	}

	/** Blocks the button and counts from the start again, even while a count runs. */
	public void start(Button button) {
		this.button = button;
		seconds = count;
		dialog.disableGetCode();
		// Dropping the pending tick keeps a restart from running two chains, each decrementing
		// seconds, which would halve the time.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	@Override
	public void run() {
		if (seconds > 0) {
			// The label shows before the decrement, so with a count of 45 it reads 45秒 at once and
			// 44秒 a second later.
			button.setText(seconds + "秒");
			seconds--;
			handler.postDelayed(this, 1000);
		} else {
			button.setText("获取授权码");
			dialog.enableGetCode();
		}
	}
}
