package mm.purchasesdk.sms;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Watches the SMS store. On a change it sends the body of the newest inbox message to the
 * handler as msg.obj; with no message it sends nothing.
 */
public class SmsObserver extends ContentObserver {

	private final Handler handler;

	private final Activity activity;

	public SmsObserver(Handler handler, Activity activity) {
		super(handler);
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		// "date desc" puts the newest message first for moveToFirst, and body is the only column
		// asked for, hence getString(0).
		Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "body" }, null, null, "date desc");
		// query can return null, for example when no provider answers; then nothing is sent.
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				handler.obtainMessage(0, cursor.getString(0)).sendToTarget();
			}
		} finally {
			cursor.close();
		}
	}
}
