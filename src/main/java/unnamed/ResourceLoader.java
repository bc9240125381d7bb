/*
 * The constructor reads the whole index and then every remaining byte into one buffer. Each lookup
 * is a linear name search, followed by a copy, an image decode or a text read of that buffer at
 * the stored offset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads a pak archive from the jar: an int entry count, then per entry its name (writeUTF), the
 * offset of its data from the end of this index and its length (ints), then the data. An entry
 * that is absent gives null, or -1 from indexOf.
 */
public class ResourceLoader {
	/**
	 * This stays empty until a load completes, so a missing or broken pak makes every lookup miss.
	 */
	private String[] names = new String[0];
	private int[] offsets;
	private int[] lengths;
	private byte[] data;

	public ResourceLoader(String pak) {
		try {
			InputStream in = getClass().getResourceAsStream(pak);
			DataInputStream d = new DataInputStream(in);
			int n = d.readInt();
			String[] read = new String[n];
			offsets = new int[n];
			lengths = new int[n];
			for (int i = 0; i < n; i++) {
				read[i] = d.readUTF();
				offsets[i] = d.readInt();
				lengths[i] = d.readInt();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int r; (r = d.read(buf)) > 0;)
				out.write(buf, 0, r);
			d.close();
			data = out.toByteArray();
			// names is set last, so a failure part-way leaves the empty list rather than an index
			// whose data is missing.
			names = read;
		} catch (Exception e) {
			System.out.println("no pak " + pak);
		}
	}

	public int indexOf(String name) {
		// A null name ends the loop at once and gives -1; with duplicate names, the first one
		// wins.
		for (int i = 0; name != null && i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}

	public byte[] readBytes(String name) {
		int i = indexOf(name);
		if (i < 0)
			return null;
		byte[] b = new byte[lengths[i]];
		// This returns a copy, so callers may change it without touching the shared buffer.
		System.arraycopy(data, offsets[i], b, 0, b.length);
		return b;
	}

	public Image loadImage(String name) {
		int i = indexOf(name);
		return i < 0 ? null : Image.createImage(data, offsets[i], lengths[i]);
	}

	// text entries are UTF-8 and begin with a byte order mark, which decodeUtf8 drops
	public String readText(String name) {
		int i = indexOf(name);
		return i < 0 ? null : GameUtil.decodeUtf8(data, offsets[i], lengths[i]);
	}
}
