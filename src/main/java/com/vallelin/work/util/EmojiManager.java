package com.vallelin.work.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

/**
 * Another name for EmojiHelper's conversions between emoji, "[e]code[/e]" tags and spans.
 */
public class EmojiManager {

    /**
     * The text with each emoji tag shown as its drawable, sized to the view's text.
     */
    public static SpannableStringBuilder convertEmoji(String text, Context context, TextView textView) {
        return EmojiHelper.showEmojiText(text, context, textView);
    }

    /**
     * Tags back to emoji characters, for plain-text uses such as share summaries.
     */
    public static String convertToUnicode(String text) {
        return EmojiHelper.decodeEmoji(text);
    }

    /**
     * Edited text with emoji spans turned back into the characters sent to the back end.
     */
    public static String convertToMsg(CharSequence text) {
        return EmojiHelper.emojiSpansToText(text);
    }
}
