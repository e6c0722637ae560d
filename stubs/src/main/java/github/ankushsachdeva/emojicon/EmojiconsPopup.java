// Stand-in for github.ankushsachdeva.emojicon.EmojiconsPopup of the emojicon library
// (ankushsachdeva), which no registry serves.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * The emoji keyboard: a PopupWindow shown at the bottom of rootView. Its content is one row of a
 * few emoji and a backspace key; a tap on an emoji calls the OnEmojiconClickedListener, a tap on
 * backspace the OnEmojiconBackspaceClickedListener. After setSizeForSoftKeyboard, each layout of
 * rootView measures how much of the screen the soft keyboard covers and reports a change through
 * the OnSoftKeyboardOpenCloseListener (open when more than 100 px are covered).
 */
public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	private static final int[] EMOJI = { 0x1F600, 0x1F602, 0x1F60D, 0x1F609, 0x1F622, 0x1F44D, 0x2764 };

	private final View rootView;
	private final Context mContext;
	private int keyBoardHeight;
	private boolean isOpened;
	private EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

	/**
	 * @param keyBoardHeight the popup height until the soft keyboard reports its own; 0 for the
	 *            library's default of 255 px
	 */
	public EmojiconsPopup(View rootView, int keyBoardHeight, Context context) {
		super(context);
		this.rootView = rootView;
		this.mContext = context;
		this.keyBoardHeight = keyBoardHeight;
		setContentView(createCustomView());
		setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(keyBoardHeight > 0 ? keyBoardHeight : 255);
	}

	private View createCustomView() {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int codePoint : EMOJI) {
			final Emojicon emojicon = Emojicon.fromCodePoint(codePoint);
			TextView key = new TextView(mContext);
			key.setText(emojicon.getEmoji());
			key.setTextSize(28);
			key.setGravity(Gravity.CENTER);
			key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onEmojiconClickedListener != null) {
						onEmojiconClickedListener.onEmojiconClicked(emojicon);
					}
				}
			});
			row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		TextView backspace = new TextView(mContext);
		backspace.setText("\u232B");
		backspace.setTextSize(28);
		backspace.setGravity(Gravity.CENTER);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiconBackspaceClickedListener != null) {
					onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		row.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		this.onEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.onEmojiconBackspaceClickedListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.onSoftKeyboardOpenCloseListener = listener;
	}

	/** Shows the popup over the bottom of rootView. */
	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** Watches rootView's layouts to follow the soft keyboard's height and open/closed state. */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
				}
				if (heightDifference > 100) {
					keyBoardHeight = heightDifference;
					setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					setHeight(keyBoardHeight);
					if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
						onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
					}
					isOpened = true;
				} else {
					if (isOpened && onSoftKeyboardOpenCloseListener != null) {
						onSoftKeyboardOpenCloseListener.onKeyboardClose();
					}
					isOpened = false;
				}
			}
		});
	}

	/** Puts the emoji in place of editText's selection, or at its end when it has none. */
	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			editText.append(emojicon.getEmoji());
		} else {
			editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,
					emojicon.getEmoji().length());
		}
	}

	/** Sends editText one delete key press. */
	public static void backspace(EditText editText) {
		KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
		editText.dispatchKeyEvent(event);
	}
}
