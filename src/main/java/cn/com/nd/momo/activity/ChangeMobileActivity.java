/*
 * Reads the chat content JSON from the launching intent and, when it parses to a mobile-modify
 * entry, shows its text in a plain TextView with phone numbers turned into tappable links;
 * otherwise the screen closes at once.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import cn.com.nd.momo.api.parsers.json.ChatContentParser;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.util.Log;

import org.json.JSONObject;

/**
 * Shows a mobile-change notice of a chat (extra "mobile_exchange" = chat content JSON of type
 * "mobile_modify"); the numbers in it can be tapped.
 */
public class ChangeMobileActivity extends Activity {
    private static final String TAG = "ChangeMobileActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so that any failure while reading the extra, or a content type other than
        // mobile-modify, falls through to the finish branch.
        String text = "";
        try {
            ChatContent content = new ChatContentParser()
                    .parse(new JSONObject(getIntent().getStringExtra("mobile_exchange")));
            if (content instanceof ChatContent.MobileModify) {
                text = ((ChatContent.MobileModify) content).getText();
            }
        } catch (Exception e) {
            Log.e(TAG, "bad mobile_exchange: " + e.getMessage());
        }
        // Null or empty text closes the screen before any content view is set.
        if (text == null || text.length() == 0) {
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText(text);
        Linkify.addLinks(view, Linkify.PHONE_NUMBERS);
        setContentView(view);
    }
}
