/*
 * Stand-in for the SMS billing SDK (see SmsSender): a record of a sent SMS, passed to
 * SmsResultListener.onSmsEvent.
 */
package com.smarch.smartge.engin.msm;

public class SmsRecord {
}
