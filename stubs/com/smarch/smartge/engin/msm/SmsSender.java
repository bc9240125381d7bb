/*
 * Stand-in for the SMS billing SDK, which can't be had: it sends no SMS and answers unpaid.
 * Only a test may set paid; then a purchase succeeds and the provider's resource is handed to the
 * listener, as the SDK does after a paid SMS.
 */
package com.smarch.smartge.engin.msm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SmsSender implements Runnable {
	public static boolean paid;
	private int code;
	private int index;
	private SmsResourceProvider provider;
	private SmsResultListener listener;

	// a purchase that is answered at once
	public boolean check(int code) {
		this.code = code;
		return paid;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setResourceProvider(SmsResourceProvider provider) {
		this.provider = provider;
	}

	public void setListener(SmsResultListener listener) {
		this.listener = listener;
	}

	// a purchase whose result comes later, through the listener
	public boolean send(int index) {
		if (!paid)
			return false;
		this.index = index;
		new Thread(this).start();
		return true;
	}

	public void run() {
		try {
			Thread.sleep(500);
			InputStream in = getClass().getResourceAsStream(provider.getResourcePath(index));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int r; (r = in.read(buf)) > 0;)
				out.write(buf, 0, r);
			listener.onResourceLoaded(out.toByteArray());
		} catch (Exception e) {
			listener.onSmsEvent(code, new SmsRecord[0]);
		}
	}
}
