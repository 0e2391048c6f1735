/*
 * Converts characters listed in EmojiCodes into "[e]code[/e]" markers and back, and draws those
 * markers as inline images. The constructor turns each EmojiCodes string into a list of hex code
 * points and maps that list back to the string. encodeEmoji walks the text's code points, trying a
 * two-code-point match before a one-code-point match. showEmojiText encodes the text, then covers
 * each marker with a span drawing the drawable resource named "emoji_" plus the code. decodeEmoji
 * and codePointsToString turn codes back into characters, and the shared instance is created
 * lazily under a class lock.
 */
package com.vallelin.work.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.vallelin.work.api.EmojiCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {
	/**
	 * Keys are lists of code points and values are the original EmojiCodes strings, which
	 * encodeEmoji puts between the markers; List keys compare element by element, so a freshly
	 * built list finds its entry.
	 */
	private HashMap<List<Integer>, String> emojiCodes;
	private static EmojiHelper instance;

	/**
	 * The context argument is not used here.
	 */
	public EmojiHelper(Context context) {
		emojiCodes = new HashMap<List<Integer>, String>();
		loadEmojiCodes();
	}

	public static synchronized EmojiHelper getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiHelper(context);
		}
		return instance;
	}

	private void loadEmojiCodes() {
		for (int i = 0, size = EmojiCodes.emojiCodes.length; i < size; i++) {
			String str = EmojiCodes.emojiCodes[i];
			List<Integer> codePoints = new ArrayList<Integer>();
			// Strings longer than six characters are split on underscores and each part is parsed
			// as hex, so "12345_6789a" gives the key [0x12345, 0x6789a]; shorter strings give a
			// one-element key.
			if (str.length() > 6) {
				String[] strs = str.split("\\_");
				for (String s : strs) {
					codePoints.add(Integer.parseInt(s, 16));
				}
			} else {
				codePoints.add(Integer.parseInt(str, 16));
			}
			emojiCodes.put(codePoints, str);
		}
	}
	
	private int[] toCodePoints(String emojiStr) {
		char[] charArray = emojiStr.toCharArray();
		final int length = charArray.length;

		// The array is sized by code point count, so a surrogate pair fills one slot, and the loop
		// moves i forward by one or two chars to match.
		int[] codePoints = new int[Character.codePointCount(charArray, 0,
				length)];
		for (int i = 0, j = 0; i < length; i += Character.charCount(codePoints[j]), j++) {
			codePoints[j] = Character.codePointAt(charArray, i);
		}
		return codePoints;
	}

	public String encodeEmoji(String text) {
		if (text == null || text.length() <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int[] codePoints = toCodePoints(text);
		int index = 0;
		int next = 1;
		// For code points A, B: if [A, B] is a key, one marker is written and i = next makes the
		// loop's i++ skip B; otherwise [A] is looked up alone and, when it is not a key, A is
		// copied through unchanged.
		for (int i = 0; i < codePoints.length; i++) {
			index = i;
			next = index + 1; 
			List<Integer> codes = new ArrayList<Integer>();
			if (next < codePoints.length) {
				codes.add(codePoints[index]);
				codes.add(codePoints[next]);
				if (emojiCodes.containsKey(codes)) {
					String emoji = emojiCodes.get(codes);
					if (emoji != null) {
						sb.append("[e]" + emoji + "[/e]");
					}
					i = next;
					continue;
				}
			}
			
			codes.clear();
			codes.add(codePoints[index]);
			if (emojiCodes.containsKey(codes)) {
				String emoji = emojiCodes.get(codes);
				if (emoji != null) {
					sb.append("[e]" + emoji + "[/e]");
				}
			} else {
				sb.append(Character.toChars(codePoints[index]));
			}
		}
		return sb.toString();
	}

	public static SpannableStringBuilder showEmojiText(String text,
			Context context, final TextView textView) {
		final String expstr = "\\[e\\](.*?)\\[/e\\]";
		Pattern pat = Pattern.compile(expstr);
		final Resources resources = context.getResources();
		text = getInstance(context).encodeEmoji(text);
		Matcher matcher = pat.matcher(text);
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		String key = null;
		String emojiPath = null;
		int id = 0;
		while (matcher.find()) {
			key = matcher.group();
			try {
				// The code is the text between the first "]" and the last "[" of the match, which
				// is the part inside "[e]...[/e]".
				final int keyMinIndex = key.indexOf("]");
				final int keyMaxIndex = key.lastIndexOf("[");
				emojiPath = key.substring(keyMinIndex + 1, keyMaxIndex);
				emojiPath = "emoji_" + emojiPath;
				id = resources.getIdentifier(emojiPath, "drawable",
						context.getPackageName());
				final int resId = id;
				// getIdentifier gives 0 when no drawable has that name, and such markers stay
				// visible as plain text.
				if (resId != 0) {
					DynamicDrawableSpan dds = new DynamicDrawableSpan(
							DynamicDrawableSpan.ALIGN_BASELINE) {
						@Override
						public Drawable getDrawable() {
							Drawable drawable = resources.getDrawable(resId);
							// The image is a square 1.2 times the text size, so 20px text gives a
							// 24px drawable.
							int size = (int) (textView.getTextSize() * 1.2);
							drawable.setBounds(0, 0, size, size);
							return drawable;
						}

						@Override
						public void draw(Canvas canvas, CharSequence text,
								int start, int end, float x, int top, int y,
								int bottom, Paint paint) {
							Paint.FontMetricsInt fontMetricsInt = paint
									.getFontMetricsInt();
							Drawable drawable = getDrawable();
							// center the drawable vertically on the text line
							int translateY = (y + fontMetricsInt.descent + y + fontMetricsInt.ascent) / 2
									- drawable.getBounds().bottom / 2;
							// With baseline y=100, ascent -30, descent 8 and a 24px drawable,
							// translateY is (108 + 70) / 2 - 12 = 77.
							canvas.save();
							canvas.translate(x, translateY);
							drawable.draw(canvas);
							canvas.restore();
						}
					};
					// The span covers the whole marker, so the image is drawn in place of the
					// "[e]code[/e]" text.
					sb.setSpan(dds, matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (Exception e) {
				// Any exception ends the scan, and markers after it get no span, while spans
				// already set stay.
				break;
			}
		}
		return sb;
	}

	// 将含有的emoji表情的span变为普通文本
	public static String emojiSpansToText(CharSequence sequence) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
				sequence);
		ImageSpan[] imageSpans = stringBuilder.getSpans(0, sequence.length(),
				ImageSpan.class);
		for (int i = 0; i < imageSpans.length; i++) {
			ImageSpan imageSpan = imageSpans[i];
			String imageSource = imageSpan.getSource();
			// Start and end are read from the builder just before each replace, so they already
			// include the shifts made by earlier replacements.
			int start = stringBuilder.getSpanStart(imageSpan);
			int end = stringBuilder.getSpanEnd(imageSpan);
			if (!TextUtils.isEmpty(imageSource)) {
				stringBuilder.replace(start, end, codePointsToString(imageSource));
			}
		}
		stringBuilder.clearSpans();
		return stringBuilder.toString();
	}

	private static String codePointsToString(String emojiStr) {
		// Codes shorter than six characters are one hex code point; longer ones are split on "_"
		// and only the first two parts are joined, each as one or two chars.
		if (emojiStr.length() < 6) {
			return new String(Character.toChars(Integer.parseInt(emojiStr, 16)));
		} else {
			String[] codes = emojiStr.split("_");
			char[] emojiCharArray1 = Character.toChars(Integer.parseInt(codes[0], 16));
			char[] emojiCharArray2 = Character.toChars(Integer.parseInt(codes[1], 16));
			char[] result = new char[emojiCharArray1.length + emojiCharArray2.length];
			for (int i = 0; i < emojiCharArray1.length; i++) {
				result[i] = emojiCharArray1[i];
			}
			for (int i = emojiCharArray1.length; i < result.length; i++) {
				result[i] = emojiCharArray2[i - emojiCharArray1.length];
			}
			return new String(result);
		}
	}

	public static String decodeEmoji(String text) {
		String expstr = "\\[e\\](.*?)\\[/e\\]";
		Pattern pat = Pattern.compile(expstr);
		Matcher matcher = pat.matcher(text);
		String key = null;
		while (matcher.find()) {
			key = matcher.group();
			final int keyMinIndex = key.indexOf("]");
			final int keyMaxIndex = key.lastIndexOf("[");
			// The matcher keeps scanning the original string while text is reassigned, and
			// String.replace swaps every copy of the same marker at once.
			String emojiPath = key.substring(keyMinIndex + 1, keyMaxIndex);
			text = text.replace(key, codePointsToString(emojiPath));
		}
		
		return text;
	}
}
