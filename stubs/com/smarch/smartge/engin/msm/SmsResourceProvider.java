/*
 * Stand-in for the SMS billing SDK (see SmsSender): names the resource a paid purchase unlocks.
 */
package com.smarch.smartge.engin.msm;

public interface SmsResourceProvider {
	String getResourcePath(int index);
}
