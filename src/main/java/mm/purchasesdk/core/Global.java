package mm.purchasesdk.core;

import android.content.Context;

/**
 * State that the SDK's screens share: the caller's context, its display scale and the sign
 * parameter that the purchase flow hands in.
 */
public class Global {

	/** msg.what of the message sent to the caller once the device is signed. */
	public static final int SID_SIGNED = 1;

	/** Display density of the context. Below 1 the dialogs take their small sizes. */
	public static float scale = 1;

	private static Context context;

	private static String signParam;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Global.context = context;
		// Overwrites scale on every call. A null context is still stored above, then throws here
		// and leaves scale as it was.
		scale = context.getResources().getDisplayMetrics().density;
	}

	public static String getSignParam() {
		return signParam;
	}

	public static void setSignParam(String signParam) {
		Global.signParam = signParam;
	}
}
