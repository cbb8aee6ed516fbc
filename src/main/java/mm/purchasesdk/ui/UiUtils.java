package mm.purchasesdk.ui;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Layout settings and image loading shared by the SDK's screens.
 */
public class UiUtils {

	public static boolean fullLayout = true;

	public static int rowTopMargin = 10;

	public static int buttonTextSize = 18;

	public static int hintTextSize = 16;

	/**
	 * Reads an image from the library's own resources on the class path, such as
	 * "mmiap/image/vertical/bg.png". Returns null when there is no such image.
	 */
	public static Bitmap loadBitmap(Context context, String path) {
		// The path is looked up among the class loader's resources, not the app's assets. The
		// stream is closed on every path.
		try (InputStream in = context.getClassLoader().getResourceAsStream(path)) {
			// A stream that does not decode as an image also gives null.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
