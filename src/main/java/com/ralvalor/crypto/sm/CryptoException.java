package com.ralvalor.crypto.sm;

/**
 * Message and cause live in this class's own fields and are never passed to Exception. As a
 * result, getMessage() and getCause() return null; read them through getErrorMessage and
 * getPreviousError instead.
 */
public class CryptoException extends Exception {

	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;

	public static final String CODE_1 = "1";
	public static final String CODE_2 = "2";
	public static final String CODE_3 = "3";
	public static final String CODE_4 = "4";
	private int type;
	private String code;
	private String message;

	private String className;
	private String methodName;

	private CryptoException cause;

	private static final long serialVersionUID = -1487596660253714452L;

	public CryptoException(String msg) {
		this.message = msg;
	}

	public CryptoException(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public CryptoException(int type, String code, String message,
			String className, String methodName,
			CryptoException cryptoException) {
		this.type = type;
		this.code = code;
		this.message = message;
		this.className = className;
		this.methodName = methodName;
		this.cause = cryptoException;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 获取错误码
	 */
	public String getErrorCode() {
		return code;
	}

	/**
	 * 设置错误码
	 * 
	 * @param code
	 *            错误码
	 */
	public void setErrorCode(String code) {
		this.code = code;
	}

	/**
	 * 获取提示信息
	 */
	public String getErrorMessage() {
		return message;
	}

	/**
	 * 修改提示信息
	 * 
	 * @param message
	 *            提示信息
	 */
	public void setErrorMessage(String message) {
		this.message = message;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public CryptoException getPreviousError() {
		return cause;
	}

	/**
	 * 上一层异常封装
	 * 
	 * @param cryptoException
	 *            上一层异常
	 */
	public void setPreviousError(CryptoException cryptoException) {
		this.cause = cryptoException;
	}

	/**
	 * 获取内嵌的多个错误的组合消息体
	 * 
	 * @param separator
	 *            分隔符
	 * @return String错误链信息
	 */
	public String formatCallingSequence(String separator) {

		// Walks the getPreviousError chain from this exception downward and prints one numbered
		// block per level, with separator after every line. Null fields print as "null", and the
		// chain must not loop back on itself.
		String errors = "Calling sequence (top to bottom)" + separator;

		CryptoException current = this;
		int i = 0;
		while (current != null) {
			i++;
			errors += "--level " + i
					+ "--------------------------------------" + separator;
			errors += "Class/Method: " + current.className + "/" + current.methodName
					+ separator;
			errors += "Code : " + current.code + separator;
			errors += "Message : " + current.message + separator;
			current = current.cause;
		}

		return errors;
	}
}
