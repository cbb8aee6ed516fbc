package mm.purchasesdk.verify;

/**
 * Checks the phone number typed into VerifyCodeDialog.
 */
public class PhoneValidator {

	/** True for a mainland mobile number: 11 digits starting with 1. */
	public static boolean isValid(String mobile) {
		// matches must fit the whole string, so 12 digits fail.
		return mobile != null && mobile.matches("1\\d{10}");
	}
}
