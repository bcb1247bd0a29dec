/*
 * Edit text that undoes any single change inserting two or more characters when one of them fails
 * isValidChar. The watcher takes a snapshot of the whole text before each change. If the inserted
 * run fails the check, it restores the snapshot and puts the cursor at the end. revertingChange
 * makes the watcher ignore the change events raised by its own setText.
 */
package com.transsion.tudcui.customview;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class ContainsEmojiEditText extends AppCompatEditText {
    private int cursorPosition;
    /**
     * Set just before restoring the snapshot; the nested onTextChanged from that setText sees it,
     * skips the check and clears it again.
     */
    private boolean revertingChange;
    private String textBeforeChange;

    public ContainsEmojiEditText(Context context) {
        super(context);
        addTextWatcher();
    }

    // Reverts any insertion of two or more characters that contains an emoji.
    private void addTextWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Skipped while reverting so the restore cannot replace the snapshot of the text
                // before the user's edit.
                if (!ContainsEmojiEditText.this.revertingChange) {
                    ContainsEmojiEditText.this.cursorPosition = ContainsEmojiEditText.this.getSelectionEnd();
                    ContainsEmojiEditText.this.textBeforeChange = charSequence.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!ContainsEmojiEditText.this.revertingChange) {
                    try {
                        // A one-character insert always passes, even a rejected one. An emoji
                        // above U+FFFF arrives as a surrogate pair, so count is 2 and both halves
                        // fail isValidChar.
                        if (count >= 2 && ContainsEmojiEditText.containsEmoji(charSequence.subSequence(start, start + count).toString())) {
                            ContainsEmojiEditText.this.revertingChange = true;
                            // Restores the whole earlier text, so the entire paste is dropped, not
                            // just the rejected characters.
                            ContainsEmojiEditText.this.setText(ContainsEmojiEditText.this.textBeforeChange);
                            Editable text = ContainsEmojiEditText.this.getText();
                            if (text instanceof Spannable) {
                                Selection.setSelection(text, text.length());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Consumes the flag set above, so the next real edit is checked again.
                    ContainsEmojiEditText.this.revertingChange = false;
                }
            }
        });
    }

    public static boolean containsEmoji(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (!isValidChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidChar(char c) {
        return c == 0 || c == 9 || c == 10 || c == 13 || (c >= ' ' && c <= 55295) || ((c >= 57344 && c <= 65533) || (c >= 65536 && c <= 1114111));
    }

    public ContainsEmojiEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        addTextWatcher();
    }

    public ContainsEmojiEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        addTextWatcher();
    }
}
