/*
 * Each call to request resets result and progress and starts run on a new thread. run opens the
 * escaped URL, streams the body while reporting percentages, and finally reports success or
 * failure to the attached GameUtil. attach must come first, since run calls the listener without a
 * null check. result is set before the success callback, so it can already be read inside it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Forum client: one HTTP GET at a time on its own thread, reported to the game through
 * onControllerInfo: 0 connecting, 2 progress, 1 done (getResult), 3 failed, 101 refused by the
 * server.
 */
public class Controller implements Runnable {
	private GameUtil listener;
	private String url;
	private String result;
	private int progress;

	public void attach(GameUtil l) {
		listener = l;
	}

	public void request(String url) {
		this.url = url;
		result = null;
		progress = 0;
		new Thread(this).start();
	}

	public String getResult() {
		return result;
	}

	public int getProgress() {
		return progress;
	}

	public void run() {
		listener.onControllerInfo(0, 0);
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(escape(url));
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				// The second argument carries the HTTP status code.
				listener.onControllerInfo(101, c.getResponseCode());
				return;
			}
			int length = (int) c.getLength();
			InputStream in = c.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int r; (r = in.read(buf)) > 0;) {
				body.write(buf, 0, r);
				// A server that sends no length gives no progress events; 512 of 2048 bytes
				// reports 25.
				if (length > 0) {
					progress = body.size() * 100 / length;
					listener.onControllerInfo(2, progress);
				}
			}
			in.close();
			// An empty body still counts as success, with a null result.
			result = body.size() == 0 ? null : new String(body.toByteArray(), "UTF-8");
			listener.onControllerInfo(1, 0);
		} catch (Exception e) {
			listener.onControllerInfo(3, 0);
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
		}
	}

	// the game puts text into the query as it is: spaces and non-ASCII go out as UTF-8 escapes
	private static String escape(String s) throws java.io.UnsupportedEncodingException {
		StringBuffer out = new StringBuffer();
		byte[] b = s.getBytes("UTF-8");
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			if (v <= 0x20 || v >= 0x7f)
				out.append('%').append(Integer.toHexString(0x100 | v).substring(1).toUpperCase());
			else
				out.append((char) v);
		}
		return out.toString();
	}
}
