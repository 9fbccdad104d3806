package apf.util;

/**
 * Platform stand-in: a refusal with a code that a caller can tell apart.
 */
public class BusinessException extends Exception {
	private final String code;

	public BusinessException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
