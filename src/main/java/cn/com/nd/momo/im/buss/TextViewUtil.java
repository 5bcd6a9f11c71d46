package cn.com.nd.momo.im.buss;


import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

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

	/** The text with each smiley code replaced (as a span) by its picture (TalkHistoryAdapter's spans). */
	public static SpannableStringBuilder addEmojiSmileySpans(Context context, String text, int scale) {
		return new SpannableStringBuilder(TalkHistoryAdapter.addSmileySpans(context, text == null ? "" : text));
	}
}
