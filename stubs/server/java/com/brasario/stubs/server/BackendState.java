// Stand-in for the app backend's data store: the users, sessions, profiles, halos, friends,
// conversations, photos, points and quotas that the REST API keeps. Everything lives in memory
// for the life of one RestStandIn; RestStandIn computes every reply from it.
package com.brasario.stubs.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendState {

	public static class User {
		public int id;
		public String email;
		public String password;
		public String fbId;
		public String firstname = "";
		public String lastname = "";
		public String gender = "n";
		public String bio;
		public String phone;
		public String birthday;
		public String imagehash;
		public String coverphoto;
		public String language;
		public Double latitude;
		public Double longitude;
		public int points;
		public boolean fb;
		public boolean linkedin;
		public boolean showbio = true, showbirthday = true, showemail = false, showgender = true,
				showimage = true, showphone = true, showlocation = true;
		// Attribute id -> shown as interest
		public Map<Integer, Boolean> attributes = new LinkedHashMap<Integer, Boolean>();
		public List<String> profileImages = new ArrayList<String>();
		public float dailyLeft;
		public float dailyMax;
		public String quotaDay;
		// Purchased item type (e.g. PPL) -> quantity left
		public Map<String, Integer> purchased = new LinkedHashMap<String, Integer>();
		public long createdAt, profileUpdatedAt, privacyUpdatedAt, quotaUpdatedAt;
		public long lastSyncedAt;
		public boolean xmppRegistered;
		public Map<String, String> review = new LinkedHashMap<String, String>();
		// Whether the backend asks this user to rate the app (askForReview), and when that last
		// changed; an answer through appReview ends the asking
		public boolean rateTheApp;
		public long rateTheAppUpdatedAt;
		public Map<String, Integer> shares = new LinkedHashMap<String, Integer>();
		public List<String> feedback = new ArrayList<String>();
	}

	public static class Device {
		public long id;
		public int userId;
		public String udid;
		public String pushToken;
		public String type;
	}

	public static class SoundAlert {
		public int mintime, maxtime, offset;
	}

	public static class Category {
		public int id;
		public String name;
		public int score;
	}

	public static class Attribute {
		public int id;
		public String name;
		public String imagehash;
		public int score;
		public boolean active = true;
		public int categoryId;
		public long updatedAt;
	}

	public static class Recipient {
		public boolean read, delivered, deleted;
		public long deletedAt;
	}

	public static class Halo {
		public int id;
		public int senderId;
		public String content;
		public String address;
		public double latitude, longitude;
		public int radius;
		public char type = 'T';
		public String image;
		public String language;
		public long createdAt, updatedAt, deletedAt;
		public boolean deleted;
		public List<Integer> attributes = new ArrayList<Integer>();
		public Map<Integer, Recipient> recipients = new LinkedHashMap<Integer, Recipient>();
		// Voter id -> time of the vote, oldest first
		public LinkedHashMap<Integer, Long> votes = new LinkedHashMap<Integer, Long>();
	}

	public static class Friendship {
		public int id;
		public int a, b;
		public boolean active = true;
		public long createdAt, updatedAt;

		public int other(int me) {
			return a == me ? b : a;
		}
	}

	public static class FriendRequest {
		public int id;
		public int from, to;
		public boolean accepted, cancelled, denied;
		public long createdAt, updatedAt;

		public boolean pending() {
			return !accepted && !cancelled && !denied;
		}
	}

	public static class Block {
		public int blocker, blocked;
		public boolean deleted;
		public long updatedAt;
	}

	public static class Conversation {
		public int id;
		// 'F' friend chat (rootId = friendship id), 'N' halo response (rootId = halo id)
		public char type;
		public int rootId;
		public int a, b;
		public long updatedAt;

		public int other(int me) {
			return a == me ? b : a;
		}
	}

	public static class Message {
		public int id;
		public int conversationId;
		public int from, to;
		public char type = 'T';
		public String content;
		public boolean read, delivered;
		public long createdAt;
	}

	public static class Photo {
		public int id;
		public int owner;
		public String imagehash;
		public String bucket;
		public boolean deleted;
		public long createdAt;
		public LinkedHashMap<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
	}

	public static class Comment {
		public int id;
		public int photoId;
		public int userId;
		public String text;
		public boolean deleted;
		public long createdAt;
	}

	public static class Circle {
		public int id;
		public int owner;
		public String name;
		public Set<Integer> members = new LinkedHashSet<Integer>();
	}

	public static class Report {
		public int userId, haloId;
		public String comments, options;
	}

	public static class Image {
		public byte[] bytes;
		public String contentType;
	}

	public static class StoreItem {
		public int id;
		public String type;
		public int pointcost, quantity;
	}

	public static class Product {
		public String productid, description, imagehash;
		public int points;
	}

	public static final String OTHER_CATEGORY = "other";

	// Daily people quota given to every user each day
	public static final float DAILY_PEOPLE_QUOTA = 10;

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, Integer> sessions = new HashMap<String, Integer>();
	public final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
	public final Map<String, SoundAlert> soundAlerts = new HashMap<String, SoundAlert>();
	public final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	public final Map<Integer, Attribute> attributes = new LinkedHashMap<Integer, Attribute>();
	public final Map<Integer, Halo> halos = new LinkedHashMap<Integer, Halo>();
	public final Map<Integer, Friendship> friendships = new LinkedHashMap<Integer, Friendship>();
	public final Map<Integer, FriendRequest> friendRequests = new LinkedHashMap<Integer, FriendRequest>();
	public final List<Block> blocks = new ArrayList<Block>();
	public final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
	public final Map<Integer, Message> messages = new LinkedHashMap<Integer, Message>();
	public final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	public final Map<Integer, Circle> circles = new LinkedHashMap<Integer, Circle>();
	public final List<Report> reports = new ArrayList<Report>();
	// Image host content: "<folder>/<hash>" -> image
	public final Map<String, Image> images = new HashMap<String, Image>();
	public final Map<Integer, StoreItem> storeItems = new LinkedHashMap<Integer, StoreItem>();
	public final Map<String, Product> products = new LinkedHashMap<String, Product>();
	public final Map<Integer, String> feedbackOptions = new LinkedHashMap<Integer, String>();
	// Purchases a test declared paid (product id or receipt text); each credits points once
	public final Set<String> paidPurchases = new HashSet<String>();
	public final List<String> notificationPings = new ArrayList<String>();
	// Newest app version name (e.g. "1.4") and the oldest one still allowed; null = none
	public String latestVersion, minVersion;

	private int nextUserId = 1001, nextHaloId = 5001, nextFriendshipId = 7001, nextRequestId = 8001,
			nextConversationId = 3001, nextMessageId = 20001, nextPhotoId = 9001, nextCommentId = 11001,
			nextCircleId = 601, nextAttributeId = 1;
	private long nextDeviceId = 401;
	private long clock;

	public BackendState() {
		seed();
	}

	/** Server clock in ms; strictly increasing so that "changed since" never misses a change. */
	public synchronized long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	public synchronized void markPurchasePaid(String productIdOrReceipt) {
		paidPurchases.add(productIdOrReceipt);
	}

	/** The backend's decision to ask the user to rate the app; the next sync tells the app. */
	public synchronized void askForReview(User u) {
		u.rateTheApp = true;
		u.rateTheAppUpdatedAt = tick();
	}

	private void seed() {
		String[][] catalog = {
				{ "music", "rock", "jazz", "samba", "funk" },
				{ "sports", "football", "surf", "volleyball", "running" },
				{ "food", "coffee", "pizza", "churrasco", "sushi" },
				{ "travel", "beach", "hiking", "photography", "camping" },
				// Interests users type in themselves go here
				{ OTHER_CATEGORY } };
		long now = tick();
		for (int c = 0; c < catalog.length; c++) {
			Category category = new Category();
			category.id = c + 1;
			category.name = catalog[c][0];
			category.score = catalog.length - c;
			categories.put(category.id, category);
			for (int i = 1; i < catalog[c].length; i++) {
				Attribute attribute = addAttribute(catalog[c][i], category.id, now);
				attribute.score = catalog[c].length - i;
			}
		}
		int[][] items = { { 50, 10 }, { 100, 25 }, { 200, 60 } };
		for (int i = 0; i < items.length; i++) {
			StoreItem item = new StoreItem();
			item.id = i + 1;
			item.type = "PPL";
			item.pointcost = items[i][0];
			item.quantity = items[i][1];
			storeItems.put(item.id, item);
		}
		int[] points = { 100, 500, 1200 };
		for (int p : points) {
			Product product = new Product();
			product.productid = "points_" + p;
			product.description = p + " points";
			product.imagehash = "product_points_" + p + ".png";
			product.points = p;
			products.put(product.productid, product);
		}
		String[] options = { "I don't meet enough people", "The app is hard to use", "The app is slow",
				"I get too many notifications", "Other" };
		for (int i = 0; i < options.length; i++)
			feedbackOptions.put(i + 1, options[i]);
	}

	public Attribute addAttribute(String name, int categoryId, long now) {
		Attribute attribute = new Attribute();
		attribute.id = nextAttributeId++;
		attribute.name = name;
		attribute.imagehash = "attr_" + attribute.id + ".png";
		attribute.categoryId = categoryId;
		attribute.updatedAt = now;
		attributes.put(attribute.id, attribute);
		return attribute;
	}

	public Category categoryByName(String name) {
		for (Category c : categories.values())
			if (c.name.equals(name))
				return c;
		return null;
	}

	public Attribute attributeByName(String name) {
		for (Attribute a : attributes.values())
			if (a.name.equalsIgnoreCase(name.trim()))
				return a;
		return null;
	}

	public User newUser() {
		User u = new User();
		u.id = nextUserId++;
		u.createdAt = u.profileUpdatedAt = u.privacyUpdatedAt = u.quotaUpdatedAt = tick();
		u.dailyMax = DAILY_PEOPLE_QUOTA;
		u.dailyLeft = DAILY_PEOPLE_QUOTA;
		u.quotaDay = today();
		users.put(u.id, u);
		return u;
	}

	public User userByEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	public Halo newHalo() {
		Halo h = new Halo();
		h.id = nextHaloId++;
		halos.put(h.id, h);
		return h;
	}

	public Friendship newFriendship(int a, int b) {
		Friendship f = new Friendship();
		f.id = nextFriendshipId++;
		f.a = a;
		f.b = b;
		f.createdAt = f.updatedAt = tick();
		friendships.put(f.id, f);
		return f;
	}

	public FriendRequest newFriendRequest(int from, int to) {
		FriendRequest r = new FriendRequest();
		r.id = nextRequestId++;
		r.from = from;
		r.to = to;
		r.createdAt = r.updatedAt = tick();
		friendRequests.put(r.id, r);
		return r;
	}

	public Conversation newConversation(char type, int rootId, int a, int b) {
		Conversation c = new Conversation();
		c.id = nextConversationId++;
		c.type = type;
		c.rootId = rootId;
		c.a = a;
		c.b = b;
		c.updatedAt = tick();
		conversations.put(c.id, c);
		return c;
	}

	public Message newMessage() {
		Message m = new Message();
		m.id = nextMessageId++;
		messages.put(m.id, m);
		return m;
	}

	public Photo newPhoto(int owner, String bucket) {
		Photo p = new Photo();
		p.id = nextPhotoId++;
		p.owner = owner;
		p.bucket = bucket;
		p.createdAt = tick();
		photos.put(p.id, p);
		return p;
	}

	public Comment newComment() {
		Comment c = new Comment();
		c.id = nextCommentId++;
		comments.put(c.id, c);
		return c;
	}

	public Circle newCircle() {
		Circle c = new Circle();
		c.id = nextCircleId++;
		circles.put(c.id, c);
		return c;
	}

	public Device newDevice() {
		Device d = new Device();
		d.id = nextDeviceId++;
		devices.put(d.id, d);
		return d;
	}

	/** The active friendship between two users, or null. */
	public Friendship friendship(int a, int b) {
		for (Friendship f : friendships.values())
			if (f.active && ((f.a == a && f.b == b) || (f.a == b && f.b == a)))
				return f;
		return null;
	}

	public Friendship anyFriendship(int a, int b) {
		for (Friendship f : friendships.values())
			if ((f.a == a && f.b == b) || (f.a == b && f.b == a))
				return f;
		return null;
	}

	public Block block(int blocker, int blocked) {
		for (Block b : blocks)
			if (b.blocker == blocker && b.blocked == blocked)
				return b;
		return null;
	}

	/** True when either user blocks the other. */
	public boolean blockedEitherWay(int a, int b) {
		Block x = block(a, b), y = block(b, a);
		return (x != null && !x.deleted) || (y != null && !y.deleted);
	}

	public Conversation conversation(char type, int rootId, int a, int b) {
		for (Conversation c : conversations.values())
			if (c.type == type && c.rootId == rootId && ((c.a == a && c.b == b) || (c.a == b && c.b == a)))
				return c;
		return null;
	}

	public int friendCount(int userId) {
		int n = 0;
		for (Friendship f : friendships.values())
			if (f.active && (f.a == userId || f.b == userId))
				n++;
		return n;
	}

	public int photoCount(int userId) {
		int n = 0;
		for (Photo p : photos.values())
			if (!p.deleted && p.owner == userId)
				n++;
		return n;
	}

	/** Starts a new quota day for the user when the date changed. */
	public void refreshQuota(User u) {
		String today = today();
		if (!today.equals(u.quotaDay)) {
			u.quotaDay = today;
			u.dailyLeft = u.dailyMax;
			u.quotaUpdatedAt = tick();
		}
	}

	/** Comma list of the user's attribute names, e.g. "music,surf". */
	public String attributeNames(User u) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : u.attributes.keySet()) {
			Attribute a = attributes.get(id);
			if (a == null)
				continue;
			if (sb.length() > 0)
				sb.append(',');
			sb.append(a.name);
		}
		return sb.toString();
	}

	/** "{(3,music,t),(5,art,f)}" form the app parses; null when empty. */
	public String attributeArray(List<Integer> ids, Map<Integer, Boolean> flags) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			Attribute a = attributes.get(id);
			if (a == null)
				continue;
			if (sb.length() > 0)
				sb.append(',');
			boolean show = flags == null || !flags.containsKey(id) || flags.get(id);
			sb.append('(').append(a.id).append(',').append(a.name).append(',').append(show ? 't' : 'f').append(')');
		}
		return sb.length() == 0 ? null : "{" + sb + "}";
	}

	// ---- JSON shapes the app reads ----

	/** Contact fields (getContactFromJSON): userid, firstname, lastname, imagehash, showimage, gender, totalfriends. */
	public JSONObject contactJson(User u) throws JSONException {
		JSONObject o = new JSONObject();
		putContact(o, u);
		return o;
	}

	public void putContact(JSONObject o, User u) throws JSONException {
		o.put("userid", u.id);
		o.put("firstname", u.firstname);
		o.put("lastname", u.lastname);
		o.put("imagehash", nul(u.imagehash));
		o.put("showimage", u.showimage);
		o.put("gender", u.showgender ? u.gender : "n");
		o.put("totalfriends", friendCount(u.id));
	}

	/** Friend entry: contact of the other user plus isfriend, friendid, messagecount, dates. */
	public JSONObject friendJson(Friendship f, int me) throws JSONException {
		int other = f.other(me);
		JSONObject o = contactJson(users.get(other));
		o.put("isfriend", f.active);
		o.put("friendid", f.id);
		Conversation c = conversation('F', f.id, me, other);
		// the messages of their chat (the app lists friends with messages by it)
		int count = 0;
		if (c != null)
			for (Message m : messages.values())
				if (m.conversationId == c.id)
					count++;
		o.put("messagecount", count);
		o.put("conversationupdatedat", iso(c != null ? c.updatedAt : f.createdAt));
		o.put("createdat", iso(f.createdAt));
		return o;
	}

	/** Friend request entry: contact of the other party plus the request fields. */
	public JSONObject friendRequestJson(FriendRequest r, int me) throws JSONException {
		JSONObject o = contactJson(users.get(r.from == me ? r.to : r.from));
		o.put("requestid", r.id);
		o.put("requestfromuserid", r.from);
		o.put("requesttouserid", r.to);
		o.put("createdat", iso(r.createdAt));
		o.put("updatedat", iso(r.updatedAt));
		o.put("accepted", r.accepted);
		o.put("cancelled", r.cancelled);
		o.put("denied", r.denied);
		return o;
	}

	/** Message entry (getMessagesFromJSON) with the contact of the other party. */
	public JSONObject messageJson(Message m, int me) throws JSONException {
		Conversation c = conversations.get(m.conversationId);
		JSONObject o = contactJson(users.get(m.from == me ? m.to : m.from));
		o.put("messageid", m.id);
		o.put("useridfrom", m.from);
		o.put("useridto", m.to);
		o.put("messagetype", String.valueOf(m.type));
		o.put("content", m.content);
		o.put("friendid", c.rootId);
		o.put("source", c.type == 'N' ? "H" : "C");
		o.put("read", m.read);
		o.put("createdat", iso(m.createdAt));
		o.put("conversationid", c.id);
		o.put("type", String.valueOf(c.type));
		return o;
	}

	/** Halo response entry (messagefeeds / makeResponse). */
	public JSONObject responseJson(Message m) throws JSONException {
		Conversation c = conversations.get(m.conversationId);
		User from = users.get(m.from);
		JSONObject o = new JSONObject();
		o.put("responseid", m.id);
		o.put("haloid", c.rootId);
		o.put("useridto", m.to);
		o.put("useridfrom", m.from);
		o.put("content", m.content);
		o.put("createdat", iso(m.createdAt));
		o.put("read", m.read);
		o.put("conversationid", c.id);
		o.put("senderfirstname", from.firstname);
		o.put("senderlastname", from.lastname);
		o.put("senderimagehash", nul(from.imagehash));
		o.put("gender", from.showgender ? from.gender : "n");
		o.put("showimage", from.showimage);
		return o;
	}

	/** Halo as seen by viewer (makeHalo, haloPage and history readers). */
	public JSONObject haloJson(Halo h, int viewer) throws JSONException {
		User sender = users.get(h.senderId);
		JSONObject o = new JSONObject();
		o.put("haloid", h.id);
		o.put("content", h.content);
		o.put("address", h.address == null ? "null" : h.address);
		o.put("voteup", h.votes.containsKey(viewer));
		o.put("votecount", h.votes.size());
		o.put("createdat", iso(h.createdAt));
		o.put("halotype", String.valueOf(h.type));
		o.put("haloimage", nul(h.type == 'P' ? h.image : null));
		o.put("language", nul(h.language));
		o.put("attributesarray", nul(attributeArray(h.attributes, null)));
		o.put("userattributesarray", nul(attributeArray(new ArrayList<Integer>(sender.attributes.keySet()), sender.attributes)));
		putContact(o, sender);
		Recipient r = h.recipients.get(viewer);
		o.put("read", r == null || r.read);
		return o;
	}

	/** Responses under a halo that the viewer may see, oldest first. */
	public List<Message> haloResponses(Halo h, int viewer) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : messages.values()) {
			Conversation c = conversations.get(m.conversationId);
			if (c.type == 'N' && c.rootId == h.id && (c.a == viewer || c.b == viewer))
				list.add(m);
		}
		return list;
	}

	/** History entry {type, halo, messagefeeds}. */
	public JSONObject historyJson(Halo h, int viewer) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("type", h.senderId == viewer ? "sent" : "received");
		o.put("halo", haloJson(h, viewer));
		JSONArray feeds = new JSONArray();
		for (Message m : haloResponses(h, viewer))
			feeds.put(responseJson(m));
		o.put("messagefeeds", feeds);
		return o;
	}

	public JSONObject profileJson(User u) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("firstname", u.firstname);
		o.put("lastname", u.lastname);
		o.put("bio", nul(u.bio));
		o.put("email", nul(u.email));
		o.put("phone", nul(u.phone));
		o.put("imagehash", nul(u.imagehash));
		o.put("gender", u.gender);
		o.put("birthday", nul(u.birthday));
		o.put("attributes", attributeNames(u));
		o.put("points", u.points);
		o.put("coverphoto", nul(u.coverphoto));
		o.put("totalphotos", photoCount(u.id));
		o.put("totalfriends", friendCount(u.id));
		o.put("linkedin", u.linkedin);
		o.put("fb", u.fb);
		return o;
	}

	public JSONObject privacyJson(User u) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("showbio", u.showbio);
		o.put("showbirthday", u.showbirthday);
		o.put("showemail", u.showemail);
		o.put("showgender", u.showgender);
		o.put("showimage", u.showimage);
		o.put("showphone", u.showphone);
		o.put("showlocation", u.showlocation);
		return o;
	}

	// ---- helpers ----

	public static Object nul(Object v) {
		return v == null ? JSONObject.NULL : v;
	}

	public static String iso(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	/** Parses the ISO form iso() writes; also a plain date (yyyy-MM-dd). Returns -1 when unreadable. */
	public static long parseIso(String s) {
		if (s == null)
			return -1;
		String[] forms = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd" };
		for (String form : forms) {
			SimpleDateFormat f = new SimpleDateFormat(form, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			f.setLenient(false);
			try {
				return f.parse(s.trim()).getTime();
			} catch (ParseException e) {
				// next form
			}
		}
		return -1;
	}

	private static String today() {
		return iso(System.currentTimeMillis()).substring(0, 10);
	}
}
