package mm.purchasesdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base of the SDK's dialogs: the backgrounds of the confirm and cancel buttons, and the title and
 * bottom bars that frame each screen.
 */
public class BaseDialog extends Dialog {

	protected Drawable confirmBackground;

	/** Also the pressed look of the confirm button. */
	protected Drawable cancelBackground;

	/**
	 * Both backgrounds load once for each dialog; a missing image leaves its field null instead of
	 * throwing.
	 */
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		confirmBackground = loadDrawable(context, "mmiap/image/vertical/confirm.png");
		cancelBackground = loadDrawable(context, "mmiap/image/vertical/cancel.png");
	}

	protected ImageView createTitleBar(Context context) {
		return createBar(context, "mmiap/image/vertical/title.png");
	}

	protected ImageView createBottomBar(Context context) {
		return createBar(context, "mmiap/image/vertical/bottom.png");
	}

	/** A full-width bar as high as its image. */
	private ImageView createBar(Context context, String path) {
		ImageView bar = new ImageView(context);
		bar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// FIT_XY stretches the image over whatever width the bar gets, without keeping its aspect
		// ratio.
		bar.setScaleType(ImageView.ScaleType.FIT_XY);
		bar.setImageDrawable(loadDrawable(context, path));
		return bar;
	}

	private static Drawable loadDrawable(Context context, String path) {
		Bitmap bitmap = UiUtils.loadBitmap(context, path);
		// Giving the Resources makes the drawable scale to the display density. A missing image
		// gives null, and a bar then shows nothing.
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
