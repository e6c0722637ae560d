// Stand-in for github.ankushsachdeva.emojicon.EmojiconGridView of the emojicon library
// (ankushsachdeva), which no registry serves. Only its click-listener interface is used.
package github.ankushsachdeva.emojicon;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView {

	private EmojiconGridView() {
	}

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}
}
