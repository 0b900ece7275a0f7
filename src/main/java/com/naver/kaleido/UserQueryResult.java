package com.naver.kaleido;

/**
 * Immutable outcome of a user query. The user is non-null only when the code is OK.
 */
public final class UserQueryResult {
	private Code code;
	private KaleidoUser user;

	/**
	 * constructor
	 * @param code the result code
	 * @param user the user
	 */
	UserQueryResult(Code code, KaleidoUser user){
		this.code = code;
		this.user = user;
	}

	/**
	 * constructor that has only result code
	 * @param code the result code
	 */
	UserQueryResult(Code code){
		// For error results, where there is no user.
		this(code, null);
	}

	/**
	 * Gets user info.
	 * @return the user info
	 */
	public KaleidoUser getUser(){
		return user;
	}

	/**
	 * result code
	 * @return the code
	 */
	public Code getCode() {
		return code;
	}

	/**
	 * whether is normal
	 * @return having no error status
	 */
	public boolean isOk(){
		// Delegates to the code, so a null code would throw here.
		return getCode().isOk();
	}

	/**
	 * whether is error
	 * @return having error status
	 */
	public boolean isError(){
		return !getCode().isOk();
	}

	/**
	 * Only OK is successful. Every other constant is an error and carries a readable message.
	 */
	public enum Code implements ResultCode{
		/**
		 * The empty message marks the success case.
		 */
		OK("", true),                                   // No error
		ERR_INVALID_PARAMETER("parameters are invalid.", false),
		ERR_USER_NOT_FOUND("the user does not exist.", false),
		ERR_INVALID_RESPONSE("response can not be interpreted.", false),
		ERR_UNAUTHORIZED("authentication failed.", false), // 401/499
		ERR_UNKNOWN_STATUS_CODE("unknown status code.", false),
		ERR_NETWORK_UNREACHABLE("the network is unreachable.", false),	// HTTP request fails
		ERR_UNKNOWN("unknown error occurs.", false)	// HTTP request fails
		;

		private boolean ok;
		private String message;

		Code(String message, boolean ok) {
			this.ok = ok;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public boolean isError() {
			return !ok;
		}

		@Override
		public boolean isOk(){
			return ok;
		}
	}

}
