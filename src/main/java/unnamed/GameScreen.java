/*
 * verify hashes the seed and compares the decimal result with the code as text.
 */
package unnamed;

/**
 * The shared account: the map reached and the registration code. A code is accepted only when it
 * is the checksum of the seed; the game ships none.
 */
public class GameScreen {
	public int mapNumber;
	public String code;
	public String prefix = "";
	public String suffix = "";

	public boolean verify(String code, String seed) {
		if (code == null)
			return false;
		long sum = 0;
		for (int i = 0; i < seed.length(); i++)
			sum = (sum * 31 + seed.charAt(i)) % 100000007L;
		return code.equals(String.valueOf(sum));
	}

	// forgets the entered code
	public void reset() {
		code = null;
	}
}
