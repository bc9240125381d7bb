/*
 * Stand-in for the SMS billing SDK (see SmsSender): told the result of a purchase.
 */
package com.smarch.smartge.engin.msm;

public interface SmsResultListener {
	void onResourceLoaded(byte[] data);

	void onSmsEvent(int code, SmsRecord[] records);
}
