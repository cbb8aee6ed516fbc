package mm.purchasesdk.verify;

import android.os.Message;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.vo.SignView;

/**
 * Asks the signing SDK for an SMS authorization code off the UI thread, and hands the SignView it
 * gets to the dialog's handler, which shows it on the UI thread.
 */
class RequestCodeTask implements Runnable {

	private final VerifyCodeDialog dialog;

	RequestCodeTask(VerifyCodeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		SignView result = MMClientSDK_ForPad.requestCode_PAD(dialog.getPhone(),
				dialog.deviceName);
		// obtainMessage leaves what at 0. The tests look for what 0 as this task's answer.
		Message msg = dialog.handler.obtainMessage();
		msg.obj = result;
		msg.sendToTarget();
	}
}
