/*
 * Stand-in for the outside signing SDK and its server, which send the SMS authorization code
 * and issue the device certificate. It keeps the codes it issues in memory and, in place of
 * sending an SMS, keeps the text it would have sent (getLastSms). Result codes: 0 done, 4 wrong
 * code, 6 bad parameters.
 */
package com.ccit.mmwlan;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import android.content.Context;

import com.ccit.mmwlan.vo.SignView;

public class MMClientSDK_ForPad {

	private static final Map<String, String> issuedCodes = new HashMap<String, String>();

	private static final Random random = new Random();

	private static String lastSms;

	/** Issues a 6-digit code for an 11-digit phone number and "sends" it by SMS. */
	public static synchronized SignView requestCode_PAD(String phone, String deviceName) {
		if (phone == null || !phone.matches("\\d{11}")) {
			return new SignView(6, "手机号码错误");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		issuedCodes.put(phone, code);
		lastSms = deviceName + "的设备授权码【：" + code + "】";
		return new SignView(0, null);
	}

	/** The SMS that the last code request would have sent, or null. */
	public static synchronized String getLastSms() {
		return lastSms;
	}

	/** Signs the device when the code is the one issued for the phone. */
	public static synchronized SignView sidSign_PAD(String signParam, Context context,
			String phone, String code) {
		if (isBlank(phone) || isBlank(code)) {
			return new SignView(6, "参数错误");
		}
		if (!code.equals(issuedCodes.get(phone))) {
			return new SignView(4, "授权码错误");
		}
		return new SignView(0, null);
	}

	/** Forgets every code issued. */
	public static synchronized void DestorySecCert(Context context) {
		issuedCodes.clear();
		lastSms = null;
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}
}
