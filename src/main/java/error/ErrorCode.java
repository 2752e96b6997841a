/*
 * Nested enums naming an error category and the reasons a request can fail.
 */
package error;

public class ErrorCode {
	public enum Category {
		DEFAULT
	}
	public enum Reason {
		CANCELED,
		GENERAL,
		LOGIN_REFRESH_FAILED
	}
}
