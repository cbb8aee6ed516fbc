/*
 * A full-screen dialog that asks for a phone number and an SMS authorization code, then signs a
 * device authorization through MMClientSDK_ForPad. show() loads the drawables and the device name,
 * then builds a scrolling form of title, hint, phone, device name, code, tip, buttons and bottom
 * bar. The get-code button checks the phone, starts the countdown and runs RequestCodeTask on a
 * new thread; SignView objects sent to handler are shown by handleSignResult. Confirm checks both
 * fields and calls sidSign_PAD; on success it posts SID_SIGNED with the request to resultHandler
 * and dismisses. While the dialog is shown, an SMS content observer feeds smsHandler, which fills
 * in the code.
 */
package mm.purchasesdk.verify;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.vo.SignView;

import mm.purchasesdk.PurchaseRequest;
import mm.purchasesdk.core.Global;
import mm.purchasesdk.sms.SmsObserver;
import mm.purchasesdk.ui.BaseDialog;
import mm.purchasesdk.ui.UiUtils;

public class VerifyCodeDialog extends BaseDialog {

	/**
	 * Public and static, so a change affects every instance; createButtonRow uses it as the button
	 * height in pixels when Global.scale is at least 1.
	 */
	public static int buttonHeight = 60;

	/**
	 * Top and bottom padding, in pixels, of the confirm and cancel buttons; static like
	 * buttonHeight.
	 */
	public static int buttonPadding = 15;

	private LinearLayout contentLayout;

	private TextView deviceNameView;

	private Boolean useFullLayout = false;

	private Button getCodeButton;
	
	private Button cancelButton;

	private Button confirmButton;

	private TextView tipView;

	private ScrollView scrollView;

	/**
	 * Set by loadDeviceName, which show() runs before the device name row reads it.
	 */
	String deviceName;

	private Drawable background;

	private Drawable infoBackground = null;

	private Drawable editBackground = null;

	private Drawable deviceBackground = null;

	private Drawable codeEditBackground = null;

	private Drawable buttonBackground = null;

	private final String defaultDeviceName = "我的设备";

	private Handler resultHandler;

	Handler errorHandler;

	PurchaseRequest request;


	/**
	 * CountdownTimer.seconds is static, so the values written to it below are shared by every
	 * dialog instance.
	 */
	CountdownTimer countdownTimer;

	EditText phoneEdit;

	Drawable getCodeDrawable = null;

	Drawable getCodePressedDrawable = null;

	/**
	 * Padding and margin values here are pixels; editTextSize, labelTextSize and tipTextSize go
	 * through setTextSize(float) and so are scaled pixels, while buttonTextSize is applied in dp.
	 */
	private int editPadding = 5;
	private int editTextSize = 20;
	private int padTop = 25;
	private int padLeft = 15;
	private int padBottom = 20;
	private int padRight = 15;
	private int smallPadding = 5;
	private int smallMargin = 5;
	private int buttonVerticalPadding = 10;
	private int buttonTextSize = 15; 
	private int labelPadding = 10;
	private int labelVerticalPadding = 5;
	private int labelTextSize = 16;
	private int labelRightMargin = 3;
	private int dividerTopMargin = 20;
	private int dividerBottomMargin = 10;
	
	private int tipTextSize = 15;
	
	
	/**
	 * Created by createCodeInputRow, so it stays null until show() has built the view; smsHandler
	 * and checkCode depend on that.
	 */
	EditText codeEdit;

	private Handler smsHandler;

	private SmsObserver smsObserver;

	/**
	 * context must be an Activity: it is cast for the owner and for SmsObserver, and any other
	 * type throws ClassCastException. FEATURE_NO_TITLE is requested before any content is set,
	 * which requestFeature requires.
	 */
	public VerifyCodeDialog(Context context, PurchaseRequest request,
			Handler resultHandler, Handler errorHandler) {
		super(context, android.R.style.Theme);
		this.setOwnerActivity((Activity) context);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Global's context is replaced when unset or when it is not this dialog's owner, so views
		// built from Global.getContext() attach to the current Activity.
		if (Global.getContext() == null
				|| (Activity) Global.getContext() != this
						.getOwnerActivity())
			Global.setContext(context);

		this.resultHandler = resultHandler;
		this.errorHandler = errorHandler;
		this.request = request;
		// The Handlers in this class use the no-argument constructor, which binds them to the
		// constructing thread's Looper, so the dialog must be built on a Looper thread such as the
		// main thread.
		this.countdownTimer = new CountdownTimer(60, this);
		
		// Fills the code field from an incoming SMS
		smsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// String.valueOf turns a null obj into the text "null" instead of throwing.
				String sms = String.valueOf(msg.obj);
				int start = sms.indexOf("【");
				int end = sms.indexOf("】");
				if(start != -1 && end!=-1 && start<end){
					// The start index skips the bracket and one more character. For "x【a123456】",
					// start is 1 and end is 9, so substring(3, 9) gives "123456".
					sms = sms.substring(start + 2, end);
				}
				// Without both brackets in order, the whole message is written into the field.
				// checkInputs then shows the same tips the confirm button would, but does not
				// submit.
				codeEdit.setText(sms);
				checkInputs();
			}
		};
		smsObserver = new SmsObserver(smsHandler,
				(Activity) context);

	}

	// The SMS observer listens only while the dialog is shown, so a closed dialog is not kept
	// alive by the content resolver.
	@Override
	protected void onStart() {
		super.onStart();
		getContext().getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsObserver);
	}

	@Override
	protected void onStop() {
		getContext().getContentResolver().unregisterContentObserver(smsObserver);
		super.onStop();
	}

	private View createContentView() {
		// The layout mode is read from UiUtils each time the view is built, not once per dialog.
		useFullLayout = UiUtils.fullLayout;
		if (useFullLayout.booleanValue()) {
			return buildFullView();

		} else {
			return buildCompactView();
		}
	}

	/**
	 * Only the phone field is built here. When Global.scale < 1 the height is fixed at 30 px;
	 * otherwise it wraps its content.
	 */
	private View createEditText(int id, Drawable background) {
		EditText editText = new EditText(Global.getContext());
		editText.setId(id);
		RelativeLayout.LayoutParams params = null;
		if (Global.scale < 1) {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 30);
		} else {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		editText.setLayoutParams(params);
		editText.setOnTouchListener(editTouchListener);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setCursorVisible(true);
		editText.setSingleLine();
		editText.setFocusableInTouchMode(true);
		editText.setPadding(this.editPadding, this.editPadding, this.editPadding, this.editPadding);
		editText.setTextSize(this.editTextSize);
		editText.setBackgroundDrawable(background);
		return editText;
	}

	private View createTipRow(Context context) {

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setPadding(this.smallPadding, this.smallPadding, this.smallPadding, this.smallPadding);

		// tipView is assigned only here, so showTip and validatePhone need the view built first.
		// It starts GONE and appears on the first tip.
		tipView = new TextView(context);
		tipView.setSingleLine();
		tipView.setTextColor(-11444116);
		tipView.setTextSize(this.tipTextSize);
		tipView.setVisibility(View.GONE);
		ll.addView(tipView);
		return ll;
	}

	private Animation createShakeAnimation() {
		// Moves on the x axis only, toward 10 px.
		TranslateAnimation translateAnimation = new TranslateAnimation(0f, 10f,
				0f, 0f);

		translateAnimation.setDuration(500);
		// CycleInterpolator(5) follows a sine, so the view swings between -10 and +10 px five
		// times within 500 ms, about 100 ms a cycle.
		translateAnimation.setInterpolator(new CycleInterpolator(5));
		return translateAnimation;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The ids are set when the views are built: 3 on getCodeButton, 4 on confirmButton, 5
			// on cancelButton. The phone, code and device views (ids 0, 1, 2) have no click
			// listener, so they never reach this switch.
			switch (v.getId()) {
			case 3:
				// Only result 504 (valid) goes on to requestCode. 502 (invalid) and 503 (empty) stop
				// here.
				if (validatePhone() != 504) {
					return;
				}
				requestCode(v);
				return;
			case 4:
				// checkInputs shows its own tips on failure. submit runs on the click thread and
				// waits for the SDK result.
				if (checkInputs()) {
					submit();
				}
				return;
			case 5:
				resetGetCode();
				CountdownTimer.seconds = 0;
				// cancel() closes the dialog even though show() sets it non-cancelable; that
				// setting only blocks Back and outside touches.
				VerifyCodeDialog.this.cancel();
				return;
			}

		}

		
	};
	private TextView createDivider() {
		// A 2 px line with line.png as its background, spaced by the divider margins above and
		// below.
		TextView divider = new TextView(Global.getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 2);
		layoutParams.setMargins(0, this.dividerTopMargin, 0, this.dividerBottomMargin);
		divider.setLayoutParams(layoutParams);
		divider
				.setBackgroundDrawable(new BitmapDrawable(UiUtils.loadBitmap(Global.getContext(),
						"mmiap/image/vertical/line.png")));
		return divider;
	}

	private TextView createLabel(String text) {
		TextView label = new TextView(Global.getContext());
		RelativeLayout.LayoutParams params = null;
		// Both branches give wrap-content params, so labels look the same at any scale.
		if (Global.scale < 1) {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		params.rightMargin = this.labelRightMargin;
		label.setPadding(this.labelPadding, this.labelVerticalPadding, this.labelPadding, this.labelVerticalPadding);
		label.setLayoutParams(params);
		label.setText(text);
		label.setTextColor(-8289919);
		label.setTextSize(this.labelTextSize);
		return label;
	}

	private void requestCode(View view) {
		// Runs only after validatePhone returned 504. The timer starts with the pressed button,
		// seconds becomes 45, and the request runs on a new thread so the click returns at once.
		this.countdownTimer.start((Button) view);
		CountdownTimer.seconds = 45;
		new Thread(new RequestCodeTask(this)).start();
	}

	// Shows the outcome of the authorization code request
	private void handleSignResult(SignView signView) {
		// Result 1 keeps the phone and re-enables the button with the SDK's message. Results 2, 3,
		// 6 and 7 reset the button, zero the countdown and call DestorySecCert(null). Result 0
		// shows a blue tip, and any other result changes nothing.
		int resultCode = signView.getResult();
		if (resultCode == 1) {
			enableGetCode();
			showTip(signView.getErrMsg(), Color.RED);
			CountdownTimer.seconds = 5;
			hideKeyboard();
		} else if (resultCode == 2) {
			showTip("生成SID失败,请重新申请手机授权码", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
			// DestorySecCert(null) runs only on results 2, 3, 6 and 7, never on results 0 and 1.
			MMClientSDK_ForPad.DestorySecCert(null);
		} else if (resultCode == 3) {
			showTip("准备PKI密钥对失败,请重新申请手机授权码", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
			MMClientSDK_ForPad.DestorySecCert(null);
		} else if (resultCode == 6) {
			// Results 6 and 7 show the same message here, and submit handles them the same way.
			showTip("申请参数错误，请核对手机号码是否正确", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
			MMClientSDK_ForPad.DestorySecCert(null);
		} else if (resultCode == 7) {
			showTip("申请参数错误，请核对手机号码是否正确", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
			MMClientSDK_ForPad.DestorySecCert(null);
		} else if (resultCode == 0) {
			showTip("短信已经下发，收到短信后后请您输入验证码。", Color.BLUE);
		}
	}

	private View buildFullView() {
		// The rows are added top to bottom in this order. Building them assigns phoneEdit,
		// codeEdit, tipView and the buttons that later methods use.
		contentLayout = new LinearLayout(Global.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(params);

		contentLayout.addView(createTitleBar(Global.getContext()));

		contentLayout.addView(createHintView());

		contentLayout.addView(createPhoneRow());

		contentLayout.addView(createDeviceNameRow());

		contentLayout.addView(createCodeRow());

		contentLayout.addView(createDivider());

		contentLayout.addView(createTipRow(Global.getContext()));

		contentLayout.addView(createButtonRow());

		contentLayout.addView(createBottomBar(Global.getContext()));

		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		scrollView = new ScrollView(Global.getContext());
		scrollView.setLayoutParams(scrollViewParams);
		// fillViewport stretches the content to at least the viewport height. The ScrollView lets
		// the form scroll when it is taller than the screen.
		scrollView.setFillViewport(true);

		// background stays null if bg.png failed to load, which leaves the ScrollView without a
		// background.
		scrollView.setBackgroundDrawable(background);
		scrollView.addView(contentLayout);
		return scrollView;
	}

	private TextView createHintView() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		TextView hintTextView = new TextView(Global.getContext());
		hintTextView.setLayoutParams(params);
		hintTextView.setText("请输入您的手机号,短信验证码,用以取得设备授权");
		hintTextView.setTextSize(UiUtils.hintTextSize);
		hintTextView.setTextColor(-8289919);
		hintTextView.setPadding(padLeft, padTop, padRight, padBottom);
		return hintTextView;
	}

	/**
	 * Adds the same rows with the same params as buildFullView, so a layout change must be made in
	 * both methods.
	 */
	private View buildCompactView() {
		contentLayout = new LinearLayout(Global.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(params);

		contentLayout.addView(createTitleBar(Global.getContext()));

		contentLayout.addView(createHintView());

		contentLayout.addView(createPhoneRow());

		contentLayout.addView(createDeviceNameRow());

		contentLayout.addView(createCodeRow());

		contentLayout.addView(createDivider());

		contentLayout.addView(createTipRow(Global.getContext()));

		contentLayout.addView(createButtonRow());

		contentLayout.addView(createBottomBar(Global.getContext()));

		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		scrollView = new ScrollView(Global.getContext());
		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setFillViewport(true);

		scrollView.setBackgroundDrawable(background);
		scrollView.addView(contentLayout);
		return scrollView;
	}

	private void loadDeviceName() {
		deviceName = Build.DEVICE;
		// Falls back to defaultDeviceName when Build.DEVICE is null.
		if (deviceName == null) {
			deviceName = defaultDeviceName;
		}
	}

	private void loadBackgrounds()

	{

		// Each drawable is loaded only while its field is null, so later show() calls reuse it. A
		// failed load leaves the field null and is retried on the next show().
		if (this.background == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/bg.png");

			if (bg != null) {
				this.background = new BitmapDrawable(bg);
			}
		}
		// editbg.9.png backs editBackground, buttonBackground and deviceBackground, and each load
		// makes its own Bitmap and drawable.
		if (this.editBackground == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/editbg.9.png");
			if (bg != null) {
				// The nine-patch chunk tells NinePatchDrawable which areas stretch; the empty Rect
				// passed with it is the drawable's padding.
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.editBackground = new NinePatchDrawable(bg, ninePatchChunk,
						new Rect(), null);
			}

		}
		if (this.buttonBackground == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/editbg.9.png");

			if (bg != null) {
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.buttonBackground = new NinePatchDrawable(bg,
						ninePatchChunk, new Rect(), null);
			}
		}

		// infobg.9.png backs both infoBackground (the phone field) and codeEditBackground (the
		// code field).
		if (this.infoBackground == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/infobg.9.png");

			if (bg != null) {
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.infoBackground = new NinePatchDrawable(bg, ninePatchChunk,
						new Rect(), null);
			}
		}

		if (this.codeEditBackground == null) {
			// 手机授权码输入框
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/infobg.9.png");

			if (bg != null) {
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.codeEditBackground = new NinePatchDrawable(bg,
						ninePatchChunk, new Rect(), null);
			}
		}

		if (this.deviceBackground == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/editbg.9.png");

			if (bg != null) {
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.deviceBackground = new NinePatchDrawable(bg,
						ninePatchChunk, new Rect(), null);
			}
		}

		// This pair of drawables is swapped by the get-code touch listener and by enableGetCode,
		// disableGetCode and resetGetCode.
		if (this.getCodeDrawable == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/get_verificationcode.9.png");

			if (bg != null) {
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.getCodeDrawable = new NinePatchDrawable(bg, ninePatchChunk,
						new Rect(), null);
			}
		}
		if (this.getCodePressedDrawable == null) {
			Bitmap bg = UiUtils.loadBitmap(Global.getContext(),
					"mmiap/image/vertical/get_verificationcode_press.9.png");

			if (bg != null) {
				byte[] ninePatchChunk = bg.getNinePatchChunk();

				this.getCodePressedDrawable = new NinePatchDrawable(bg,
						ninePatchChunk, new Rect(), null);
			}
		}
	}

	/**
	 * checkCode runs first and the && short-circuits, so an empty code stops before the phone is
	 * checked. If the code passes, its green tip shows, then validatePhone hides tipView when the
	 * phone is valid or overwrites it when not.
	 */
	final Boolean checkInputs() {
		if (checkCode() && checkPhone()) {
			return true;
		}
		return false;
	}

	// Clears the field when it is tapped near its right edge
	private View.OnTouchListener editTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// On release, the text is cleared if it nearly fills the field and the tap lands past
			// its end. For width 300, paddingRight 5 and text width 290: 300 - 290 = 10 < 15, so a
			// tap at x 295 clears it. With text width 100 the free space is 200 and nothing
			// happens.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int paddingRight = v.getPaddingRight();
				int width = v.getWidth();
				int textWidth = (int) ((TextView) v).getPaint().measureText(
						((TextView) v).getText().toString());
				if (width - textWidth < paddingRight + 10
						&& event.getX() > textWidth) {
					((EditText) v).setText(null);
					// Consuming the event stops the normal cursor placement; returning false lets
					// the EditText handle the touch as usual.
					return true;
				}
			}
			return false;
		}
	};

	private View createCodeInputRow() {
		LinearLayout linearLayout = new LinearLayout(Global.getContext());
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		codeEdit = new EditText(Global.getContext());
		codeEdit.setId(1);
		LinearLayout.LayoutParams params = null;
		// Width comes from weights: 2 against the button's 1.5 gives the field about 57% of the
		// row when scale < 1, and 2.5 against 1.5 gives it 62.5% otherwise, before margins.
		if (Global.scale < 1) {
			params = new LinearLayout.LayoutParams(0, 30, 2);
		} else {
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 2.5f);
		}
		
		codeEdit.setLayoutParams(params);
		codeEdit.setOnTouchListener(editTouchListener);
		codeEdit.setCursorVisible(true);
		codeEdit.setSingleLine();
		codeEdit.setFocusableInTouchMode(true);
		codeEdit.setPadding(this.editPadding, this.editPadding, this.editPadding, this.editPadding);
		codeEdit.setTextSize(this.editTextSize);
		codeEdit.setBackgroundDrawable(codeEditBackground);
		codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		linearLayout.addView(codeEdit);

		getCodeButton = new Button(Global.getContext());
		getCodeButton.setId(3);
		// Swaps to the pressed image on touch down and back on release. Returning false lets the
		// click listener still fire.
		getCodeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
					v.setBackgroundDrawable(getCodeDrawable);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundDrawable(getCodePressedDrawable);
				}
				return false;
			}
		});
		// MATCH_PARENT height makes the button as tall as the row, which the code field sets.
		params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.5f);
		params.setMargins(this.smallMargin, 0, 0, 0);
		getCodeButton.setPadding(0, this.buttonVerticalPadding, 0, this.buttonVerticalPadding);
		getCodeButton.setText("获取授权码");
		getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				this.buttonTextSize);
		getCodeButton.setTextColor(Color.WHITE);
		getCodeButton.setLayoutParams(params);
		getCodeButton.setBackgroundDrawable(getCodeDrawable);
		getCodeButton.setOnClickListener(this.clickListener);
		// This later padding call replaces the buttonVerticalPadding set just above, so the button
		// ends with 5 px top and bottom.
		getCodeButton.setPadding(0, 5, 0, 5);
		linearLayout.addView(getCodeButton);
		return linearLayout;
	}

	private void hideKeyboard() {
		// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
		InputMethodManager imm = (InputMethodManager) Global.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private View createButtonRow() {
		LinearLayout ll = new LinearLayout(Global.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = UiUtils.rowTopMargin;
		params.leftMargin = 5;
		params.rightMargin = 5;
		ll.setPadding(this.smallPadding, this.smallPadding, this.smallPadding, this.smallPadding);
		ll.setLayoutParams(params);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		confirmButton = new Button(Global.getContext());
		// Whenever it is touched, the button shows cancelBackground while pressed and
		// confirmBackground after release or hover exit.
		confirmButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
					v.setBackgroundDrawable(confirmBackground);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundDrawable(cancelBackground);
				}

				return false;
			}
		});
		// Both buttons share buttonParams, with weight 1 and width 0, so they split the row
		// equally. The height is 50 px when Global.scale < 1, otherwise buttonHeight.
		LinearLayout.LayoutParams buttonParams = null;
		if (Global.scale < 1) {
			buttonParams = new LinearLayout.LayoutParams(0, 50, 1);

		} else {
			buttonParams = new LinearLayout.LayoutParams(0, buttonHeight, 1);
		}
		// buttonParams is shared by both buttons, so these margins and the height apply to each.
		buttonParams.setMargins(this.smallMargin, 0, this.smallMargin, 0);
		confirmButton.setPadding(0, buttonPadding, 0, buttonPadding);
		confirmButton.setText("确 认");
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				UiUtils.buttonTextSize);
		confirmButton.setTextColor(Color.WHITE);
		confirmButton.setLayoutParams(buttonParams);
		confirmButton.setBackgroundDrawable(confirmBackground);
		confirmButton.setId(4);
		confirmButton.setOnClickListener(this.clickListener);
		ll.addView(confirmButton);

		cancelButton = new Button(Global.getContext());
		cancelButton.setId(5);
		// Same listener logic as the confirm button. The cancel button starts with
		// cancelBackground but shows confirmBackground after its first release.
		cancelButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
					v.setBackgroundDrawable(confirmBackground);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundDrawable(cancelBackground);
				}

				return false;
			}
		});
		cancelButton.setPadding(0, buttonPadding, 0, buttonPadding);
		cancelButton.setText("取 消");
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				UiUtils.buttonTextSize);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setLayoutParams(buttonParams);
		cancelButton.setBackgroundDrawable(cancelBackground);
		cancelButton.setOnClickListener(this.clickListener);
		ll.addView(cancelButton);

		return ll;

	}

	/**
	 * Call only after checkInputs has passed. sidSign_PAD returns its SignView directly, so the
	 * calling thread waits for the signing.
	 */
	final void submit() {
		SignView signView = MMClientSDK_ForPad.sidSign_PAD(
				Global.getSignParam(), null, getPhone(),
				getCodeText());
		int resultCode = signView.getResult();
		// Success posts SID_SIGNED with arg1 0 and the request to resultHandler. dismiss() then
		// leads to onStop, which unregisters the SMS observer.
		if (resultCode == 0) {
			Message msg = resultHandler.obtainMessage();
			msg.what = Global.SID_SIGNED;
			msg.arg1 = 0;
			msg.obj = request;
			msg.sendToTarget();
			CountdownTimer.seconds = 0;
			dismiss();
		}  else if (resultCode == 4) {
			showTip("申请失败，请重新申请", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
		} else if (resultCode == 5) {
			showTip("安全凭证保存失败，请重申安全凭证", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
		} else if (resultCode == 6) {
			showTip("申请参数错误，请核对手机号码是否正确", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
		} else if (resultCode == 7) {
			showTip("申请参数错误，请核对手机号码是否正确", Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
		} else {
			showTip(signView.getErrMsg(), Color.RED);
			resetGetCode();
			CountdownTimer.seconds = 0;
		}
	}

	private void onInit() {
	}

	private String getCodeText() {
		return codeEdit.getText().toString().trim();
	}

	/**
	 * Overwrites whatever tip is showing and makes the tip row visible.
	 */
	public void showTip(String tip, int color) {

		tipView.setTextColor(color);
		tipView.setText(tip);
		tipView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns 503 for an empty number, 504 for a valid one and 502 for an invalid one. Callers
	 * compare against 504 only.
	 */
	public int validatePhone() {
		String mobile = phoneEdit.getText().toString();
		int result = 0;
		// toString never yields null, so in practice only the trimmed length decides emptiness.
		if (mobile == null || mobile.trim().length() <= 0) {
			phoneEdit.startAnimation(createShakeAnimation());
			tipView.setVisibility(View.VISIBLE);
			tipView.setTextColor(Color.RED);
			tipView.setText("手机号码不能为空，请输入手机号码！");
			tipView.append("\n");
			result = 503;
			// Only the empty case re-enables the get-code button; the other cases leave its state
			// as it was.
			enableGetCode();
		} else if (PhoneValidator.isValid(mobile)) {
			tipView.setVisibility(View.GONE);
			phoneEdit.setTextColor(-11444116);
			result = 504;
		} else {
			tipView.setVisibility(View.VISIBLE);
			tipView.setTextColor(Color.RED);
			tipView.setText("您输入的手机号码错误，请核对后再次输入!");
			tipView.append("\n");
			phoneEdit.setTextColor(Color.RED);
			phoneEdit.startAnimation(createShakeAnimation());
			result = 502;
		}
		return result;
	}

	public View createPhoneRow() {
		LinearLayout llPhoneGroup = new LinearLayout(Global.getContext());
		RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		llParams.topMargin = UiUtils.rowTopMargin;
		llParams.leftMargin = 5;
		llParams.rightMargin = 5;
		llPhoneGroup.setPadding(this.smallPadding, this.smallPadding, this.smallPadding, this.smallPadding);
		llPhoneGroup.setLayoutParams(llParams);
		llPhoneGroup.setOrientation(LinearLayout.HORIZONTAL);

		TextView phoneLabel = createLabel("手 机 号 码 :");
		llPhoneGroup.addView(phoneLabel);

		// The phone field gets id 0 and infoBackground.
		phoneEdit = (EditText) createEditText(0, this.infoBackground);
		llPhoneGroup.addView(phoneEdit);
		return llPhoneGroup;
	}

	protected Boolean checkPhone() {
		if (504 == validatePhone()) {
			// On a valid number, focus moves to the code field so the user can type the code next.
			codeEdit.requestFocus();
			phoneEdit.clearFocus();
			return true;
		} else {
			return false;
		}
	}

	public View createDeviceNameRow() {
		// 设备名称行
		LinearLayout linearLayout = new LinearLayout(Global.getContext());
		RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		llParams.topMargin = UiUtils.rowTopMargin;
		llParams.leftMargin = 5;
		llParams.rightMargin = 5;
		linearLayout.setPadding(this.smallPadding, this.smallPadding, this.smallPadding, this.smallPadding);
		linearLayout.setLayoutParams(llParams);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		TextView deviceNameLabel = createLabel("设 备 名 称 :");
		linearLayout.addView(deviceNameLabel);

		// A TextView, not an EditText, so the device name is shown but cannot be typed; an empty
		// or long name is not checked.
		deviceNameView = new TextView(Global.getContext());
		deviceNameView.setId(2);
		RelativeLayout.LayoutParams deviceNameViewParams = null;

		if (Global.scale < 1) {
			deviceNameViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 30);
		} else {
			deviceNameViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
		}
		deviceNameView.setLayoutParams(deviceNameViewParams);
		deviceNameView.setText(deviceName);
		deviceNameView.setCursorVisible(true);
		deviceNameView.setSingleLine();
		deviceNameView.setFocusableInTouchMode(true);
		deviceNameView.setTextSize(this.editTextSize);
		deviceNameView.setGravity(Gravity.CENTER_VERTICAL);
		deviceNameView.setBackgroundDrawable(deviceBackground);
		linearLayout.addView(deviceNameView);

		return linearLayout;
	}

	public void enableGetCode() {
		// Has the same effect as resetGetCode: clickable again, with the normal image.
		getCodeButton.setClickable(true);
		getCodeButton.setBackgroundDrawable(getCodeDrawable);
	}

	public View createCodeRow() {
		LinearLayout linearLayout = new LinearLayout(Global.getContext());
		RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		llParams.topMargin = UiUtils.rowTopMargin;
		llParams.leftMargin = 5;
		llParams.rightMargin = 5;
		linearLayout.setPadding(this.smallPadding, this.smallPadding, this.smallPadding, this.smallPadding);
		linearLayout.setLayoutParams(llParams);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView codeLabel = createLabel("手机授权码:");
		linearLayout.addView(codeLabel);

		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The code field and get-code button sit in their own nested row, after the label.
		linearLayout.addView(createCodeInputRow());
		return linearLayout;
	}

	protected Boolean checkCode() {
		String code = codeEdit.getText().toString();
		boolean flag = true;
		code = code.trim();
		// Only emptiness after trim is checked; length and digits are not.
		if (code.equals("")) {
			showTip("授权码不能为空，请输入短信授权码，或者重新申请短信授权码", Color.RED);
			codeEdit.startAnimation(createShakeAnimation());
			flag = false;
		} else {
			// A green tip is shown whenever a code is present, even though the phone check may
			// still fail after it.
			showTip("正在发送授权请求，请稍后.....", Color.GREEN);
		}
		return flag;
	}

	public void disableGetCode() {
		// Uses the pressed image, so a disabled button looks held down.
		getCodeButton.setClickable(false);
		getCodeButton.setBackgroundDrawable(getCodePressedDrawable);
	}

	public void resetGetCode() {
		getCodeButton.setClickable(true);
		getCodeButton.setBackgroundDrawable(getCodeDrawable);
	}

	/**
	 * SignView messages sent here are handled on the thread that built the dialog, so
	 * handleSignResult can touch the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			handleSignResult((SignView) msg.obj);
		}
	};

	public String getPhone() {
		return this.phoneEdit.getText().toString().trim();
	}

	@Override
	public void show() {
		onInit();
		// Drawables and the device name must load before createContentView, since the rows read
		// them as they are built.
		loadBackgrounds();
		loadDeviceName();
		// Each show() builds new views and replaces phoneEdit, codeEdit, tipView and the buttons,
		// so text typed before is not kept.
		setContentView(createContentView());
		// Back and outside touches do not close the dialog; only the cancel button or a successful
		// submit does.
		setCancelable(false);
		super.show();
	}

}
