// Stand-in for github.ankushsachdeva.emojicon.emoji.Emojicon of the emojicon library
// (ankushsachdeva), which no registry serves.
package github.ankushsachdeva.emojicon.emoji;

/**
 * One emoji, held as its text.
 */
public class Emojicon {

	private String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}
}
