/*
 * Models a message's content as one subclass per kind. Each is a plain holder of fields with
 * getters and setters and no behaviour, and the abstract base adds no members, so callers tell
 * kinds apart by type. The Contact kind nests its own list item types, built on Field, so a shared
 * contact can carry typed emails, phones, addresses, URLs, IM accounts, events and relations.
 * Defaults live in field initialisers and constructors: a Field starts as other, an Email as
 * internet, a Tel as cell, and a nested Address as other.
 */
package cn.com.nd.momo.api.types;

/** The content of a chat message; one nested class per kind (see ChatContentParser). */
public abstract class ChatContent {

	/**
	 * A text message whose body starts null. LongText and MobileModify have the same single field,
	 * so only the class tells the three apart.
	 */
	public static class Text extends ChatContent {
		private String text;

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
	}

	/**
	 * Differs from Text only by its class; the field and accessors are the same.
	 */
	public static class LongText extends ChatContent {
		private String text;

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
	}

	/** Tells that a user's mobile number changed. */
	public static class MobileModify extends ChatContent {
		private String text;

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
	}

	/** A local time separator row between chats. */
	public static class Time extends ChatContent {
	}

	/**
	 * Holds only the picture's URL, which is null until set.
	 */
	public static class Picture extends ChatContent {
		private String url;

		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
	}

	public static class Location extends ChatContent {
		/**
		 * Both coordinates start at 0.0 until set, so a new location points at 0, 0.
		 */
		private double latitude, longitude;
		private String address;
		/**
		 * Starts false, so a new location counts as not yet corrected.
		 */
		private boolean correct;

		public double getLatitude() { return latitude; }
		public void setLatitude(double latitude) { this.latitude = latitude; }
		public double getLongitude() { return longitude; }
		public void setLongitude(double longitude) { this.longitude = longitude; }
		public String getAddress() { return address; }
		public void setAddress(String address) { this.address = address; }
		/** The coordinates are already corrected for the map. */
		public boolean isCorrect() { return correct; }
		public void setCorrect(boolean correct) { this.correct = correct; }
	}

	public static class File extends ChatContent {
		/**
		 * All three strings start null and the size starts at 0.
		 */
		private String url, mime, name;
		private int size;

		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public String getMime() { return mime; }
		public void setMime(String mime) { this.mime = mime; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getSize() { return size; }
		public void setSize(int size) { this.size = size; }
	}

	public static class Audio extends ChatContent {
		private String url;
		/** Milliseconds. */
		private long duration;
		/**
		 * Starts false, so a new audio message counts as not yet played.
		 */
		private boolean played;

		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public long getDuration() { return duration; }
		public void setDuration(long duration) { this.duration = duration; }
		public boolean isPlayed() { return played; }
		public void setPlayed(boolean played) { this.played = played; }
	}

	/** One piece of a voice message streamed while recording; length 0 marks the last one. */
	public static class AudioFrame extends ChatContent {
		/**
		 * All three start at 0. A new frame therefore has length 0 and counts as the last frame
		 * until setLength is called.
		 */
		private long length, offset, duration;

		public long getLength() { return length; }
		public void setLength(long length) { this.length = length; }
		public long getOffset() { return offset; }
		public void setOffset(long offset) { this.offset = offset; }
		public long getDuration() { return duration; }
		public void setDuration(long duration) { this.duration = duration; }
	}

	/** The sender's own user card. */
	public static class Card extends ChatContent {
		/**
		 * Holds the user id of the card, null until set.
		 */
		private String uid;

		public String getUid() { return uid; }
		public void setUid(String uid) { this.uid = uid; }
	}

	/** A contact from the address book (see ChatContactParser). */
	public static class Contact extends ChatContent {
		/**
		 * Every scalar field is a plain string, including birthday and avatar, so no date or image
		 * parsing happens in this class.
		 */
		private String formattedName, familyName, givenName, prefix, suffix, middleName, sort, phonetic,
				nickName, birthday, avatar, organization, department, title, note;
		/**
		 * Every list field starts null, not empty, so callers must check each one before use, not
		 * only tels.
		 */
		private Group<Email> emails;
		private Group<Tel> tels;
		private Group<Address> addresses;
		private Group<Url> urls;
		private Group<Im> ims;
		private Group<Event> events;
		private Group<Relation> relations;

		public String getFormattedName() { return formattedName; }
		public void setFormattedName(String formattedName) { this.formattedName = formattedName; }
		public String getFamilyName() { return familyName; }
		public void setFamilyName(String familyName) { this.familyName = familyName; }
		public String getGivenName() { return givenName; }
		public void setGivenName(String givenName) { this.givenName = givenName; }
		public String getPrefix() { return prefix; }
		public void setPrefix(String prefix) { this.prefix = prefix; }
		public String getSuffix() { return suffix; }
		public void setSuffix(String suffix) { this.suffix = suffix; }
		public String getMiddleName() { return middleName; }
		public void setMiddleName(String middleName) { this.middleName = middleName; }
		public String getSort() { return sort; }
		public void setSort(String sort) { this.sort = sort; }
		public String getPhonetic() { return phonetic; }
		public void setPhonetic(String phonetic) { this.phonetic = phonetic; }
		public String getNickName() { return nickName; }
		public void setNickName(String nickName) { this.nickName = nickName; }
		public String getBirthday() { return birthday; }
		public void setBirthday(String birthday) { this.birthday = birthday; }
		public String getAvatar() { return avatar; }
		public void setAvatar(String avatar) { this.avatar = avatar; }
		public String getOrganization() { return organization; }
		public void setOrganization(String organization) { this.organization = organization; }
		public String getDepartment() { return department; }
		public void setDepartment(String department) { this.department = department; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
		public Group<Email> getEmails() { return emails; }
		public void setEmails(Group<Email> emails) { this.emails = emails; }
		/** May be null. */
		public Group<Tel> getTels() { return tels; }
		public void setTels(Group<Tel> tels) { this.tels = tels; }
		public Group<Address> getAddresses() { return addresses; }
		public void setAddresses(Group<Address> addresses) { this.addresses = addresses; }
		public Group<Url> getUrls() { return urls; }
		public void setUrls(Group<Url> urls) { this.urls = urls; }
		public Group<Im> getIms() { return ims; }
		public void setIms(Group<Im> ims) { this.ims = ims; }
		public Group<Event> getEvents() { return events; }
		public void setEvents(Group<Event> events) { this.events = events; }
		public Group<Relation> getRelations() { return relations; }
		public void setRelations(Group<Relation> relations) { this.relations = relations; }

		/** A labelled value; the base of the contact's list items. */
		public static class Field {
			/**
			 * type defaults to other. Subclasses override it in their constructors through
			 * setType, and a later setType replaces it again.
			 */
			private String value, type = "other";

			public String getValue() { return value; }
			public void setValue(String value) { this.value = value; }
			public String getType() { return type; }
			public void setType(String type) { this.type = type; }
		}

		public static class Email extends Field {
			/**
			 * internet replaces the other default for new emails.
			 */
			public Email() { setType("internet"); }
		}

		public static class Tel extends Field {
			/**
			 * Both start null; nothing here fills or checks them.
			 */
			private String city, search;
			/** Preferred (verified) number. */
			private boolean pref;

			/**
			 * cell replaces the Field default, so a number whose type is never set reads as cell.
			 */
			public Tel() { setType("cell"); }
			public String getCity() { return city; }
			public void setCity(String city) { this.city = city; }
			public String getSearch() { return search; }
			public void setSearch(String search) { this.search = search; }
			public boolean isPref() { return pref; }
			public void setPref(boolean pref) { this.pref = pref; }
		}

		public static class Im extends Field {
			/**
			 * A free-form protocol name, kept apart from type, which still defaults to other.
			 */
			private String protocol;

			public String getProtocol() { return protocol; }
			public void setProtocol(String protocol) { this.protocol = protocol; }
		}

		/**
		 * Url, Event and Relation add nothing to Field. They differ by class only and keep the
		 * other default.
		 */
		public static class Url extends Field {
		}

		public static class Event extends Field {
		}

		public static class Relation extends Field {
		}

		/**
		 * Does not extend Field, since an address has several parts. It keeps its own type with
		 * the same other default, and names its fields postal and region rather than the
		 * postalCode and state of the top-level Address class.
		 */
		public static class Address {
			private String city, country, postal, region, street, type = "other";

			public String getCity() { return city; }
			public void setCity(String city) { this.city = city; }
			public String getCountry() { return country; }
			public void setCountry(String country) { this.country = country; }
			public String getPostal() { return postal; }
			public void setPostal(String postal) { this.postal = postal; }
			public String getRegion() { return region; }
			public void setRegion(String region) { this.region = region; }
			public String getStreet() { return street; }
			public void setStreet(String street) { this.street = street; }
			public String getType() { return type; }
			public void setType(String type) { this.type = type; }
		}
	}
}
