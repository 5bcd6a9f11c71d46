package cn.com.nd.momo.im.buss;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.widget.TextView;
import cn.com.nd.momo.im.view.SmileyAdapter;

/**
 * Text of chat messages: smiley codes ("[微笑]") become their pictures, web addresses, e-mail
 * addresses and phone numbers become links. Emoji characters are left to the font.
 */
public class TextViewUtil {
	/** A matched range of a text, [start, end). */
	public static class Hit {
		public int start;
		public int end;

		public Hit(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	public static void setLinkSpans(TextView textView, String text) {
		setLinkSpans(textView, text, false);
	}

	/**
	 * Sets the text with smileys and links. While editing (rows are being selected) the links are
	 * not clickable, so a tap selects the row.
	 */
	public static void setLinkSpans(TextView textView, String text, boolean editing) {
		SpannableStringBuilder builder = addEmojiSmileySpans(textView.getContext(), text, 1);
		boolean links = Linkify.addLinks(builder, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		textView.setText(builder);
		if (links && !editing) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (textView.getMovementMethod() != null) {
			textView.setMovementMethod(null); // a reused row that had links
		}
	}

	/**
	 * The text with each smiley code replaced (as a span) by its picture, drawn scale times the
	 * size of a 20dp line; where codes overlap, the earlier FilterUbbs entry wins.
	 */
	public static SpannableStringBuilder addEmojiSmileySpans(Context context, String text, int scale) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		int size = (int) (20 * scale * context.getResources().getDisplayMetrics().density);
		ArrayList<Hit> hits = new ArrayList<Hit>();
		for (String[] smiley : SmileyAdapter.FilterUbbs) {
			Matcher m = Pattern.compile("\\[" + smiley[1] + "\\]").matcher(builder);
			while (m.find()) {
				if (overlaps(hits, m.start(), m.end())) {
					continue;
				}
				hits.add(new Hit(m.start(), m.end()));
				Drawable d = context.getResources().getDrawable(Integer.parseInt(smiley[0]));
				d.setBounds(0, 0, size, size);
				builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	private static boolean overlaps(ArrayList<Hit> hits, int start, int end) {
		for (Hit hit : hits) {
			if (start < hit.end && end > hit.start) {
				return true;
			}
		}
		return false;
	}
}
