package com.naver.kaleido;

/** Interface for receiving byte array.
 */
interface PushServiceListener {
	/**
	 * Called with each received byte payload.
	 */
	void receive(byte[] bytes);
}
