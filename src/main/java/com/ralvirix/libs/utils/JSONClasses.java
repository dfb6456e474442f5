/*
 * Holds the plain data classes that Gson maps JSON payloads onto, plus one static helper that
 * parses a metadata string. Metadata is the root for that helper: it nests an array of Atcodes
 * entries, each with context items, teams and social-login flags, beside the User block. Most
 * socket command classes extend SocketCommandDefaults, so each one inherits event, historyId, room
 * and time alongside its own fields. Some fields keep raw org.json or Gson tree types where no
 * typed class is defined, and the two poll-answer classes have constructors that set every field.
 */
package com.ralvirix.libs.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.ralvirix.libs.models.Menu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONClasses {
	
    /**
     * Builds a default Gson instance on each call and maps the whole string onto Metadata.
     * Malformed JSON makes Gson throw JsonSyntaxException. JSON keys with no matching field are
     * ignored, and fields absent from the JSON keep their default values.
     */
    public static Metadata getMetadataObj(String atcode) {
        Gson gson = new GsonBuilder().create();
        Metadata metadataObj = gson.fromJson(atcode,Metadata.class);
        return metadataObj;
    }

	/**
	 * Root of the payload read by getMetadataObj: an atcodes array at the top level next to a
	 * single user object.
	 */
	public class Metadata {
		public Atcodes[] atcodes;
		public User user;
	}

	/**
	 * One entry of Metadata.atcodes. Its date, eventStart, eventEnd and version fields are
	 * primitive longs, so they read as 0 rather than null when the JSON omits them.
	 */
	public class Atcodes {
		public String atcode;
		public Context[] context;
		public long date;
		public long eventEnd;
		public long eventStart;
		public String fullname;
		public boolean limitExceeded;
		public RequiredSocialLogin requiredSocialLogin;
		public long version;
	}

	/**
	 * The JSON type string sits next to its data, and this class does not branch on it; the same
	 * ContextData shape is used for every type.
	 */
	class Context {
		public ContextData data;
		public String type;
	}

	class ContextData {
		public String path;
		public ContextDataState state;
		public Team team1;
		public Team team2;
	}

	class Team {
		public String logo;
		public String name;
		public long score;
	}

	class ContextDataState {
		public String comment;
	}

	class User {
		public UserData data;

		public SocialNetworks socialNetworks;
	}

	class UserData {
		public boolean anonymous;
		public String id;
	}

	class SocialNetworks {
		public boolean facebook;
		public boolean google;
		public boolean linkedin;
		public boolean twitter;
	}

	/**
	 * Has the same four network flags as SocialNetworks plus skip, and is reused by both Atcodes
	 * and Atcode.
	 */
	class RequiredSocialLogin {
		public boolean facebook;
		public boolean google;
		public boolean linkedin;
		public boolean skip;
		public boolean twitter;
	}

	/**
	 * Unlike the other command classes, it keeps its arguments as an untyped org.json object and
	 * does not extend SocketCommandDefaults.
	 */
	public class socketCommand {
		JSONObject args;
		String event;
	}

	/**
	 * Static base for the socket command payloads. Gson also fills inherited fields, so a subclass
	 * parsed from JSON gets these four values set as well as its own.
	 */
	public static class SocketCommandDefaults {
		public String event;
		public String historyId;
		public String room;
		public long time;
	}

	public class SyncTimeResponse {
		public long timeReceived;
		public long timestamp;
	}

	public static class SocketCommandShText extends SocketCommandDefaults {
		public String text;
	}

	/**
	 * Image command: img_id and tile name the image, and base describes its stored file.
	 */
	public static class SocketCommandShImg extends SocketCommandDefaults {
		public String img_id;
		public String tile;
		public String text;
		public Base base;

	}

	public static class SocketCommandShHtml extends SocketCommandDefaults {
		String name;
		String type;
		String tile;
		String _id;
	}

    /**
     * Describes a stored file by directory, name, extension and the list of available formats. It
     * is shared by image commands, team logos and covers, poll images and ads.
     */
    public class Base{
        public String  ext;
        public String  basePath;
        public String[] formats;
        public String  filename;
    }


    public class People{
        public  JSONArray sections;
        public  String twitter;
        public  String category;
        public  String _id;
        public  String photo;
        public  String position;
        public  String company;
        public  String bio;
        public  String name;
    }

    public class Style {
        public String  header_font;
        public String  menu_color;
        public String  background_color;
        public String  alt_text_color;
        public String  body_text_color;
        public String  header_background;
        public String  menu_font;
        public String  header_color;
        public String  background;
        public String  background_header_size;
        public String  text_font;
        public String  background_header_position;
        public String  background_size;
        public String  background_position;
        public JSONObject banner;

    }

    /**
     * Full description of one atcode, covering its style, teams, widgets, media, people, feeds and
     * analytics. The sections and chat fields stay as raw JSON objects.
     */
    public class Atcode{
        public  JSONObject chat;
        public  String current_event;
        public  JSONObject sections;
        public  double[] location;
        public  String[] sections_order;
        public  String about;
        public  String image_portrait;
        public  TeamItem[] teams;
        public  Style style;
        public  String fullname;

        public  String logo;

        public  Feeds feeds;

        public  boolean active;
        public  WidgetItem[] widgets;
        public  Media[] media;

        public  People[] people;
        long eventStart;
        long eventEnd;
        public  Analytics analytics;

        public JSONArray menuArray;
        /**
         * Gson skips transient fields, so this list is never read from or written to JSON. It must
         * be filled in code, for example from menuArray.
         */
        public  transient List<Menu.MenuItem> menu = new ArrayList<>();
        public RequiredSocialLogin requiredSocialLogin;
    }

    public class TeamItem{
        public String  name;
        public String  _id;
        public Base   logo;
        public int     amount;
        public Base   cover;
        public int     priority;
        public String  primary_color;
        public String  slug;
        public String  secundary_color;
    }


    public class WidgetItem{
        String  name;
        String  type;
        String  amount;
        String  media_id;
        String[] tags;
        boolean historyImages;
    }

    public class Media{
        String  id;
        String  type;
        String[] tags;
        boolean preload;
        long    timestamp;
    }

    public class Feeds{
        public String    facebook;
        public String    twitter;
    }

    public class Analytics{
        GA ga;
        DAX dax;
    }

    public class GA{
        String ios_id;
        String android_id;
        String webapp_id;
    }

    public class DAX{
        String appName;
        String customerC2;
        String publisherSecret;
        String android_ns_site;
        String ios_ns_site;
    }

	public class twitterUser {
		long id;
		String id_str;
		String profile_image_url;
		String name;
		String profile_banner_url;
		String screen_name;
	}

	/**
	 * Featured item command: the author is a nested twitterUser, and entities stays as a raw JSON
	 * object.
	 */
	public class SocketCommandShFeaturedItem extends SocketCommandDefaults {
		String type;
		String name;
		String photo_url;
		String media_url;
		String created_at;
		String text;
		String id_str;

		twitterUser user;
		JSONObject entities;

	}

    public class SocketCommandShRanking extends SocketCommandDefaults {

    }

    /**
     * Has no no-arg constructor, so instances are normally built in code by passing all four
     * values at once.
     */
    public static class SocketCommandPollAnswered2 {
        public String atcode;
        public String id;
        public String result;
        public AnsweredTiming timing;
        public SocketCommandPollAnswered2(String atcode,String id,String result,AnsweredTiming timing){
            this.atcode = atcode;
            this.id = id;
            this.result = result;
            this.timing = timing;
        }
    }

    /**
     * Holds the vote and offset times of a poll answer, set once through the constructor.
     */
    public static class AnsweredTiming {
        public long vote;
        public long offset;
        public AnsweredTiming(long vote, long offset){
            this.vote = vote;
            this.offset = offset;
        }
    }

    /**
     * Poll command: timing carries open, start and countdown, answers lists the options, and
     * ranking holds the max value and the user's own points and position.
     */
    public static class SocketCommandShPoll2 extends SocketCommandDefaults{
        public Timing timing;
        public String type;
        public String question;
        public String id;
        public Base image;
        public long points;
        public String result;
        public String response_type;
        public Ranking ranking;
        public PollAnswer[] answers;
    }

    public static class Ranking {
        long max;
        RankingMe me;
    }

    public static class RankingMe {
        long points;
        long position;
    }

    public class Timing {
        public long open;
        public long start;
        public long countdown;
    }

    public class PollAnswer {
        public String text;
        public boolean selected;
        public boolean correct;
        /**
         * Declared as Integer rather than int, so a missing percentage reads as null, while a
         * missing count reads as 0.
         */
        public Integer percentage;
        public int count;
        public Base image;
        /**
         * Uses Gson's own JsonObject tree type, not the org.json JSONObject used by the other raw
         * fields in this file.
         */
        public JsonObject metadata;
    }

    /**
     * Media command whose data follows the YouTube video resource layout: kind, etag, id and a
     * snippet.
     */
    public static class SocketCommandShMedia extends SocketCommandDefaults {
        public YoutubeData data;
        public String text;
        public String type;
    }

    public class YoutubeData {
        String kind;
        String etag;
        String id;
        YoutubeSnippet snippet;
    }

    public class YoutubeSnippet {
        String publishedAt;
        String channelId;
        String title;
        String description;
        YoutubeThumbnails thumbnails;
        String channelTitle;
        String categoryId;
        String liveBroadcastContent;
    }

    public class YoutubeThumbnails {
        /**
         * The JSON key is "default", which is a reserved word in Java, so the annotation binds
         * that key to a differently named field.
         */
        @SerializedName("default")
        YoutubeImageFormatType  defaultSize;
        YoutubeImageFormatType  medium;
        YoutubeImageFormatType  high;
        YoutubeImageFormatType  standard;
        YoutubeImageFormatType  maxres;

    }

    public class YoutubeImageFormatType {
        int     height;
        int     width;
        String  url;
    }

    public class SocketCommandShAd extends SocketCommandDefaults {
        public Base base;
        public String url_img;
        public String text;
        public String url_track;
        public String url_click_through;
    }

    /**
     * Inherits the image, text and tracking URLs from SocketCommandShAd and adds the Android store
     * identifiers.
     */
    public class SocketCommandShAdAppStore extends SocketCommandShAd {
        public AndroidStoreAd android;
    }

    public class AndroidStoreAd {
        public String id_store;
        public String app_uri;
    }

}
