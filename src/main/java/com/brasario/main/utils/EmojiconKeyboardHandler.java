/*
 * Coordinates a reply EmojiconEditText with an emoji popup and the system soft keyboard, tracking
 * which one is shown in two flags. The constructor sizes the emoji container and popup, then
 * installs every listener: the popup reports the soft keyboard opening or closing, the text field
 * dismisses the emoji keyboard when touched, and the button toggles between the two keyboards.
 * showEmojiconKeyboard and dismissEmojiconKeyboard keep the flag, the container visibility and the
 * button image in step.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brasario.main.R;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Handles switching between the Android and the Emojicon keyboard.
 */
public class EmojiconKeyboardHandler implements EmojiconGridView.OnEmojiconClickedListener, EmojiconsPopup.OnEmojiconBackspaceClickedListener{

    /**
     * The EditText that holds the reply message.
     */
    private EmojiconEditText replyText;

    /**
     * Toggle button; its image is keyboard_selector while the emoji keyboard is shown and
     * emoji_selector otherwise.
     */
    private ImageView addEmojicon;

    /**
     * The outermost container of the emoji keyboard.
     */
    private View emojiconContainer;

    private EmojiconsPopup emojiconKeyboard;

    private InputMethodManager androidKeyboardHandler;

    /**
     * The first flag changes only through the popup's open/close callbacks; the second only
     * through showEmojiconKeyboard and dismissEmojiconKeyboard.
     */
    private boolean androidKeyboardIsDisplayed, emojiconKeyboardIsDisplayed;

    public EmojiconKeyboardHandler(EmojiconEditText replyText, ImageView addEmojicon,
                                   View emojiconContainer,
                                   EmojiconsPopup emojiconKeyboard, Context context) {

        this.replyText = replyText;
        this.addEmojicon = addEmojicon;
        this.emojiconContainer = emojiconContainer;
        this.emojiconKeyboard = emojiconKeyboard;
        androidKeyboardHandler = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Default height from resources, used for both container and popup until the soft keyboard
        // reports its own height.
        int keyboardHeight = (int) context.getResources().getDimension(R.dimen.emojicon_keyboard_default_height);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
        this.emojiconContainer.setLayoutParams(params);

        emojiconKeyboard.setHeight(keyboardHeight);
        //Will automatically set size according to the soft keyboard size
        emojiconKeyboard.setSizeForSoftKeyboard();

        // Emoji are appended at the end of the text rather than at the cursor; this anonymous
        // listener, not the class's own onEmojiconClicked, is the one given to the popup.
        emojiconKeyboard.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                EmojiconKeyboardHandler.this.replyText.append(emojicon.getEmoji());
            }
        });

        //The backspace button of the emoji keyboard sends a delete key event to the reply text.
        emojiconKeyboard.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Action 0 is ACTION_DOWN, so a single key-down for KEYCODE_DEL is dispatched,
                // deleting like the soft keyboard's delete key.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                EmojiconKeyboardHandler.this.replyText.dispatchKeyEvent(event);
            }
        });

        emojiconKeyboard.setOnSoftKeyboardOpenCloseListener(
                new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
                    @Override
                    public void onKeyboardOpen(int keyBoardHeight) {
                        // The container takes the reported soft keyboard height, so an emoji
                        // keyboard shown next fills the same space.
                        androidKeyboardIsDisplayed = true;
                        //resize the container to the size of the Android keyboard
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyBoardHeight);
                        EmojiconKeyboardHandler.this.emojiconContainer.setLayoutParams(params);

                    }

                    @Override
                    public void onKeyboardClose() {
                        // Closing the soft keyboard also dismisses an open emoji keyboard.
                        androidKeyboardIsDisplayed = false;
                        if (emojiconKeyboardIsDisplayed) {
                            dismissEmojiconKeyboard();

                        }
                    }
                });

        this.replyText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(emojiconKeyboardIsDisplayed){
                    dismissEmojiconKeyboard();
                }
                // Returning false leaves the touch unconsumed, so the text field still handles it
                // normally.
                return false;
            }
        });

        this.addEmojicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!emojiconKeyboardIsDisplayed){ //show the emoji kb
                    showEmojiconKeyboard();
                }
                else{ //show the standard Android kb instead

                    dismissEmojiconKeyboard();
                    // After hiding the emoji keyboard, the soft keyboard is forced on.
                    androidKeyboardHandler.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        // Both keyboards start hidden; these are set after the listeners are installed.
        this.androidKeyboardIsDisplayed = false;
        this.emojiconKeyboardIsDisplayed = false;
    }

    public void showEmojiconKeyboard(){
        // The container is made visible only when the soft keyboard is not displayed; otherwise
        // the popup is shown without it. The flag is set last.
        if(!androidKeyboardIsDisplayed){
            emojiconContainer.setVisibility(View.VISIBLE);
        }
        emojiconKeyboard.showAtBottom();
        addEmojicon.setImageResource(R.drawable.keyboard_selector);
        emojiconKeyboardIsDisplayed = true;
    }

    public void dismissEmojiconKeyboard(){
        // Resets the flag, hides the popup and container and restores the emoji button image.
        emojiconKeyboardIsDisplayed = false;
        emojiconKeyboard.dismiss();
        emojiconContainer.setVisibility(View.GONE);
        addEmojicon.setImageResource(R.drawable.emoji_selector);
    }

    public boolean isEmojiconKeyboardDisplayed() {
        return emojiconKeyboardIsDisplayed;
    }

    /**
     * The constructor does not register this object with the popup; it installs separate anonymous
     * listeners, so these methods run only if the object is passed as a listener elsewhere.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) { EmojiconsPopup.input(replyText, emojicon); }
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsPopup.backspace(replyText);
    }
}
