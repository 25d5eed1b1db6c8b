/*
 * Exception carrying an int error code and any detail object, which may itself be a Throwable.
 * toString gives a short form built from the code and detail. getMessage looks up text in
 * MessageTable, falling back to the code divided by 100 when the exact code has no entry.
 */
package unnamed;

final public class LicenceException extends Exception {
	private int errorCode;
	private Object detail;

	public LicenceException(int errorCode, Object detail) {
		this.errorCode = errorCode;
		this.detail = detail;
	}
	public final int getErrorCode() {
		return errorCode;
	}

	public final Object getDetail() {
		return detail;
	}
	public final String toString() {
		// For this code the text is only the detail's own string, which needs a non-null detail.
		if (errorCode == 3003) {
			return detail.toString();
		} else {
			StringBuffer buf = new StringBuffer();

			buf.append("ISL").append(errorCode);

			if (detail != null) {
				String detailMsg = new StringBuffer("\n- ").append(detail).toString();
				
				if (detail instanceof Throwable) {
					detailMsg = new StringBuffer("\n- (Cause: ").append(detail).append(")").toString();
				}
				
				buf.append(detailMsg);
			}
			return buf.toString();
		}

	}

	public final String getMessage() {
		StringBuffer buf = new StringBuffer();
		String str = MessageTable.get(errorCode);
		if (str == null) {
			// For example, code 3017 without its own entry uses entry 30; if that is also missing,
			// the text "null" is appended.
			str = MessageTable.get(errorCode / 100);
		}
		buf.append(str).append(" ");
		if (detail instanceof Throwable) {
			str = ( (Throwable) detail).getMessage();
			if (str != null) {
				buf.append(new StringBuffer("\n- ").append(str).toString());
			}
		}
		else if (detail != null) {
			buf.append(new StringBuffer("\n- ").append(detail.toString()).toString());
		}

		return buf.toString();
	}

	public static LicenceException wrap(int code, Throwable e) {
		if (e instanceof LicenceException) {
			return (LicenceException) e;
		}
		else {
			e.printStackTrace();
			return new LicenceException(code, e);
		}
	}
}
