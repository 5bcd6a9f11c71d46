/*
 * Converts chat content between JSON and the ChatContent subclasses, choosing the subclass by the
 * "type" string when reading and by instanceof when writing. Contact cards are handed to
 * ChatContactParser and share the content object, with "type" added beside the card's own keys.
 * Unknown types and unmatched content both throw JSONException, so the caller gets an error rather
 * than empty content.
 */
package cn.com.nd.momo.api.parsers.json;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.api.types.ChatContent;

/**
 * Chat content, told apart by "type": "text" / "long_text" / "mobile_modify" {"text"}, "time" {},
 * "picture" {"url"}, "location" {"latitude", "longitude", "address", "correct"}, "file" {"url",
 * "mime", "size", "name"}, "audio" {"url", "duration" (ms), "played"}, "audio_frame" {"length",
 * "offset", "duration"}, "card" {"uid"}, "contact" {the keys of ChatContactParser}.
 */
public class ChatContentParser implements Parser<ChatContent> {

	@Override
	public ChatContent parse(JSONObject json) throws JSONException {
		// getString throws when "type" is missing, so a typeless object never reaches the branches
		// below.
		String type = json.getString("type");
		if ("text".equals(type)) {
			ChatContent.Text text = new ChatContent.Text();
			text.setText(Parser.str(json, "text"));
			return text;
		} else if ("long_text".equals(type)) {
			ChatContent.LongText text = new ChatContent.LongText();
			text.setText(Parser.str(json, "text"));
			return text;
		} else if ("mobile_modify".equals(type)) {
			ChatContent.MobileModify text = new ChatContent.MobileModify();
			text.setText(Parser.str(json, "text"));
			return text;
		} else if ("time".equals(type)) {
			return new ChatContent.Time();
		} else if ("picture".equals(type)) {
			ChatContent.Picture picture = new ChatContent.Picture();
			picture.setUrl(Parser.str(json, "url"));
			return picture;
		} else if ("location".equals(type)) {
			ChatContent.Location location = new ChatContent.Location();
			// A missing coordinate reads as NaN from optDouble, not 0.
			location.setLatitude(json.optDouble("latitude"));
			location.setLongitude(json.optDouble("longitude"));
			location.setAddress(Parser.str(json, "address"));
			location.setCorrect(json.optBoolean("correct"));
			return location;
		} else if ("file".equals(type)) {
			ChatContent.File file = new ChatContent.File();
			file.setUrl(Parser.str(json, "url"));
			file.setMime(Parser.str(json, "mime"));
			// A missing or non-numeric size reads as 0.
			file.setSize(json.optInt("size"));
			file.setName(Parser.str(json, "name"));
			return file;
		} else if ("audio".equals(type)) {
			ChatContent.Audio audio = new ChatContent.Audio();
			audio.setUrl(Parser.str(json, "url"));
			audio.setDuration(json.optLong("duration"));
			audio.setPlayed(json.optBoolean("played"));
			return audio;
		} else if ("audio_frame".equals(type)) {
			ChatContent.AudioFrame frame = new ChatContent.AudioFrame();
			frame.setLength(json.optLong("length"));
			frame.setOffset(json.optLong("offset"));
			frame.setDuration(json.optLong("duration"));
			return frame;
		} else if ("card".equals(type)) {
			ChatContent.Card card = new ChatContent.Card();
			card.setUid(Parser.str(json, "uid"));
			return card;
		} else if ("contact".equals(type)) {
			// The whole object is passed on; the card parser ignores "type" and reads its own keys
			// from the same level.
			return new ChatContactParser().parse(json);
		}
		// Reached by any type string outside the list above, including a different letter case.
		throw new JSONException("unknown content type: " + type);
	}

	@Override
	public JSONObject toJSONObject(ChatContent content) throws JSONException {
		if (content instanceof ChatContent.Contact) {
			// "type" is added after the card's keys, on the same object, matching the flat shape
			// parse expects.
			return new ChatContactParser().toJSONObject((ChatContent.Contact) content).put("type", "contact");
		}
		JSONObject json = new JSONObject();
		if (content instanceof ChatContent.Text) {
			json.put("type", "text").put("text", ((ChatContent.Text) content).getText());
		} else if (content instanceof ChatContent.LongText) {
			json.put("type", "long_text").put("text", ((ChatContent.LongText) content).getText());
		} else if (content instanceof ChatContent.MobileModify) {
			json.put("type", "mobile_modify").put("text", ((ChatContent.MobileModify) content).getText());
		} else if (content instanceof ChatContent.Time) {
			json.put("type", "time");
		} else if (content instanceof ChatContent.Picture) {
			json.put("type", "picture").put("url", ((ChatContent.Picture) content).getUrl());
		} else if (content instanceof ChatContent.Location) {
			ChatContent.Location location = (ChatContent.Location) content;
			json.put("type", "location").put("latitude", location.getLatitude())
					.put("longitude", location.getLongitude()).put("address", location.getAddress())
					.put("correct", location.isCorrect());
		} else if (content instanceof ChatContent.File) {
			ChatContent.File file = (ChatContent.File) content;
			json.put("type", "file").put("url", file.getUrl()).put("mime", file.getMime())
					.put("size", file.getSize()).put("name", file.getName());
		} else if (content instanceof ChatContent.Audio) {
			ChatContent.Audio audio = (ChatContent.Audio) content;
			json.put("type", "audio").put("url", audio.getUrl()).put("duration", audio.getDuration())
					.put("played", audio.isPlayed());
		} else if (content instanceof ChatContent.AudioFrame) {
			ChatContent.AudioFrame frame = (ChatContent.AudioFrame) content;
			json.put("type", "audio_frame").put("length", frame.getLength()).put("offset", frame.getOffset())
					.put("duration", frame.getDuration());
		} else if (content instanceof ChatContent.Card) {
			json.put("type", "card").put("uid", ((ChatContent.Card) content).getUid());
		} else {
			// Null content or a ChatContent subclass not handled above ends here.
			throw new JSONException("no content");
		}
		return json;
	}
}
