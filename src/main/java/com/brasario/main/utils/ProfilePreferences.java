/*
 * Keeps the signed-in user's profile, privacy flags, counters and people quota in one private
 * SharedPreferences file, reached through a lazily created singleton. Callers get the object from
 * getInstance, which also opens the preferences when no handle exists yet; most methods then use
 * that static handle without a null check, so getInstance must run first. Each write commits
 * synchronously, and point, profile and quota changes then post EventBus events so subscribers can
 * reread the stored state. Profile saves also update the user's contact row and display name, and
 * quota deductions spill over into purchased items.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.event.PointsUpdated;
import com.brasario.main.event.ProfileUpdated;
import com.brasario.main.model.PurchasedItem;
import com.brasario.main.view.StoreView;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class ProfilePreferences {

	private static final String PROFILE_SHARED_PREFS = "brasario.main_profile";

	/**
	 * Built with the context of the first getInstance call; contexts passed later are ignored
	 * until clearInstance drops this object.
	 */
	private static ProfilePreferences INSTANCE;
	static String TAG = ProfilePreferences.class.getName();
	/**
	 * Static and not reset by clearInstance, so it outlives the instance and keeps pointing at the
	 * same preferences file.
	 */
	private static SharedPreferences sharedPrefs;
	private Context context;

	private String history_loaded = "history_loaded";
	private String conversationLoaded = "conversationLoaded";
	private String friendsLoaded = "friendsLoaded";
	/**
	 * Holds the same key that SaveUserProfile writes as a literal, so both paths share one stored
	 * friend total.
	 */
	private String totalNumberOfFriends = "totalfriends";
	private String friendsPaginationCount = "friendsPaginationCount";
	private String shareUrl = "shareAppUrl";

	ProfilePreferences(Context ctx) {
		this.context = ctx;
	}

	public static ProfilePreferences getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = new ProfilePreferences(ctx);
		}
		if (sharedPrefs == null) {
			sharedPrefs = ctx.getSharedPreferences(PROFILE_SHARED_PREFS,
					Context.MODE_PRIVATE);
		}
		return INSTANCE;
	}

	/**
	 * Only the instance is dropped: the next getInstance builds a new object with the new context
	 * but reuses the existing preferences handle.
	 */
	public static void clearInstance() {
		INSTANCE = null;
	}

	public String getGender() {
		String tmp = sharedPrefs.getString("gender", "");
		return tmp;
	}
	// storing current user's points with me.
	public void setPoints(int points) {
		// The commit finishes before the event is posted, so PointsUpdated subscribers read the
		// new total.
		sharedPrefs.edit().putInt("totalPoints", points).commit();

		PointsUpdated event = new PointsUpdated();
		EventBus.getDefault().post(event);
	}

	public int getPoints() {
		return sharedPrefs.getInt("totalPoints", 0);
	}
	public UserProfile GetUserProfile() {
		UserProfile userProfile = new UserProfile();

		if (sharedPrefs != null) {
			userProfile.setBio(sharedPrefs.getString("bio", ""));
			userProfile.setEmail(sharedPrefs.getString("email", ""));
			userProfile.setFirstName(sharedPrefs.getString("firstName", ""));
			userProfile.setLastName(sharedPrefs.getString("lastName", ""));
			// The stored value is passed with the localized male and female labels, so UserProfile
			// can match it against the current language.
			userProfile.setGender(sharedPrefs.getString("gender", ""),
					context.getString(R.string.male),
					context.getString(R.string.female));
			userProfile.setImageHash(sharedPrefs.getString("imageHash", ""));
			userProfile.setPhone(sharedPrefs.getString("phone", ""));
			userProfile.setInterests(sharedPrefs.getString("interests", ""));
			userProfile.setCoverPhoto(sharedPrefs.getString("coverphoto", ""));
			userProfile.setTotalImages(sharedPrefs.getInt("totalimages", 0));
			userProfile.setTotalfriends(sharedPrefs.getInt(totalNumberOfFriends, 0));
			
			try {
				String birthday = sharedPrefs.getString("birthday", "");
				// An empty string means no birthday was stored; a parse failure is only printed,
				// and the profile keeps no birthday.
				if (!birthday.equals("")) {
					userProfile.setBirthday(DateHelper.parseBirthday(birthday));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return userProfile;
	}

	public UserPrivacy GetUserPrivacy() {
		UserPrivacy userPrivacy = new UserPrivacy();

		if (sharedPrefs != null) {
			// Missing keys fall back to visible, except email, which is hidden by default.
			userPrivacy.setShowBio(sharedPrefs.getBoolean("showBio", true));
			userPrivacy.setShowBirthday(sharedPrefs.getBoolean("showBirthday",
					true));
			userPrivacy.setShowEmail(sharedPrefs.getBoolean("showEmail", false));
			userPrivacy
					.setShowGender(sharedPrefs.getBoolean("showGender", true));
			userPrivacy.setShowImage(sharedPrefs.getBoolean("showImage", true));
			userPrivacy.setShowPhone(sharedPrefs.getBoolean("showPhone", true));
			userPrivacy.setShowLocation(sharedPrefs.getBoolean("showLocation",
					true));
		}

		return userPrivacy;
	}
	public void updateImageHash(String imageHash) {
		if (sharedPrefs != null) {
			Log.v(TAG, "updateImageHash");
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			prefsEditor.putString("imageHash", imageHash);
			prefsEditor.commit();
		}
	}
	/**
	 * Merges the given profile into storage, then refreshes the thumbnail cache, the local contact
	 * row and the display name, and finally posts ProfileUpdated.
	 */
	public void SaveUserProfile(UserProfile userProfile, boolean getThumbnail) {
		Log.v(TAG, "SaveUserProfile");
		if (userProfile != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

			// Null, empty or the literal text "null" in any case leaves the stored value
			// untouched, so a partial profile does not wipe existing fields.
			if (userProfile.getBio() != null && userProfile.getBio().length() > 0 && !userProfile.getBio().equalsIgnoreCase("null")) {
				prefsEditor.putString("bio", userProfile.getBio());
			}
			if (userProfile.getEmail() != null && userProfile.getEmail().length() > 0 && !userProfile.getEmail().equalsIgnoreCase("null")) {
				prefsEditor.putString("email", userProfile.getEmail());
			}
			if (userProfile.getFirstName() != null && userProfile.getFirstName().length() > 0  && !userProfile.getFirstName().equalsIgnoreCase("null")) {
				prefsEditor.putString("firstName", userProfile.getFirstName());
			}
			if (userProfile.getLastName() != null && userProfile.getLastName().length() > 0 && !userProfile.getLastName().equalsIgnoreCase("null")) {
				prefsEditor.putString("lastName", userProfile.getLastName());
			}
			if (userProfile.getGender() != null && userProfile.getGender().length() > 0 && !userProfile.getGender().equalsIgnoreCase("null")) {
				prefsEditor.putString("gender", userProfile.getGender());
			}
			if (userProfile.getImageHash() != null && userProfile.getImageHash().length() > 0 && !userProfile.getImageHash().equalsIgnoreCase("null")) {
				prefsEditor.putString("imageHash", userProfile.getImageHash());
			}
			if (userProfile.getPhone() != null && userProfile.getPhone().length() > 0 && !userProfile.getPhone().equalsIgnoreCase("null")) {
				prefsEditor.putString("phone", userProfile.getPhone());
			}
			// Unlike the fields above, an empty interests string is written, so it can clear the
			// stored list.
			if (userProfile.getInterests() != null && !userProfile.getInterests().equalsIgnoreCase("null")) {
				prefsEditor.putString("interests", userProfile.getInterests());
			}
			if (userProfile.getBirthday() != null) {
				prefsEditor.putString("birthday", DateHelper.formatBirthday(userProfile.getBirthday()));
			}
			if (userProfile.getCoverPhoto() != null) {
				prefsEditor.putString("coverphoto", userProfile.getCoverPhoto());
			}
			
			// Both counts are always written, so a profile that lacks them resets the stored
			// totals to whatever it carries, zero included.
			prefsEditor.putInt("totalfriends", userProfile.getTotalFriends());
			prefsEditor.putInt("totalimages", userProfile.getTotalImages());

			prefsEditor.commit();

			// The thumbnail URI is looked up from the incoming image hash and removed from the
			// image cache, so the next load fetches the current picture.
			if (getThumbnail){

				String uri = BrasaRio.getInstance().getImageUriForThumbnail(userProfile.getImageHash());
				Log.v(TAG, "uri: "+uri);
				if(uri!=null)
					BrasaRio.getInstance().removeImageFromCache(uri);
			}

			GHUtils.getInstance().toDoOnResume(context);
			// The contact row stores gender as a single letter: 'n' when empty, 'f' when it equals
			// the localized female label, and 'm' for any other non-empty value.
			char gender = 'n';
			if (userProfile.getGender() != null && userProfile.getGender().length() > 0) {
				if (userProfile.getGender().equalsIgnoreCase(
						context.getString(R.string.female))) {
					gender = 'f';
				} else {
					gender = 'm';
				}
			}

			if(BrasaRio.getInstance().getCurrentUser() != null){
				// First and last name are joined with a space, so "Ana" and "Lima" give "Ana
				// Lima"; with only one part set, that part alone is used, and with neither,
				// userName stays null.
				String userName = null;
				if (userProfile.getFirstName() != null && userProfile.getFirstName().length() > 0) {
					userName = userProfile.getFirstName();
				}
				if (userProfile.getLastName() != null && userProfile.getLastName().length() > 0) {
					if (userName != null) {
						userName += " " + userProfile.getLastName();
					} else {
						userName = userProfile.getLastName();
					}
				}
				// A null name leaves the cached display name as it was instead of blanking it.
				if(userName != null) 
					GHUtils.myName = userName;
				
				// Runs only when a current user exists, because the row is keyed by that user's
				// id.
				DatabaseManager.getInstance(context).createOrUpdateContact(BrasaRio.getInstance().getCurrentUser().getUserId(), userName, 
						userProfile.getImageHash(), false, false, true, gender, userProfile.getTotalFriends());
			}
			ProfileUpdated event = new ProfileUpdated();
			// The event carries the object that was passed in, not the merged stored profile, so
			// skipped fields still show the caller's values.
			event.profile = userProfile;
			EventBus.getDefault().post(event);
		}
	}

	public void SaveUserPrivacy(UserPrivacy userPrivacy) {
		if (userPrivacy != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

			prefsEditor.putBoolean("showBio", userPrivacy.isShowBio());
			prefsEditor.putBoolean("showBirthday", userPrivacy.isShowBirthday());
			prefsEditor.putBoolean("showEmail", userPrivacy.isShowEmail());
			prefsEditor.putBoolean("showGender", userPrivacy.isShowGender());
			prefsEditor.putBoolean("showImage", userPrivacy.isShowImage());
			prefsEditor.putBoolean("showPhone", userPrivacy.isShowPhone());
			prefsEditor
					.putBoolean("showLocation", userPrivacy.isShowLocation());

			prefsEditor.commit();

		}
	}

	public void SaveLocation(String location) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString("location", location);
		prefsEditor.commit();
	}

	public String GetLocation() {
		String location = "";
		if (sharedPrefs != null) {
			location = sharedPrefs.getString("location", "");
		}
		return location;
	}

	/**
	 * Clears every key in the file, including points, quota, load flags, counters and the share
	 * URL, not just profile and privacy.
	 */
	public void DeleteUserProfilePrivacy() {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.clear();
		prefsEditor.commit();
	}

	public boolean getHistoryLoaded() {
		return sharedPrefs.getBoolean(history_loaded, false);
	}

	public void setHistoryLoaded(boolean value) {
		sharedPrefs.edit();
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(history_loaded, value);
		prefsEditor.commit();
	}
	
	public boolean getConversationLoaded() {
		return sharedPrefs.getBoolean(conversationLoaded, false);
	}

	public void setConversationLoaded(boolean value) {
		sharedPrefs.edit();
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(conversationLoaded, value);
		prefsEditor.commit();
	}
	
	public boolean getFriendsLoaded() {
		return sharedPrefs.getBoolean(friendsLoaded, false);
	}

	public void setFriendsLoaded(boolean value) {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(friendsLoaded, value);
		prefsEditor.commit();
	}
	
	public int getFriendsPaginationCount() {
		int numberOfFriends = sharedPrefs.getInt(friendsPaginationCount, 0);
		return numberOfFriends;
	}
	
	public void setFriendsPaginationCount(int friendCount) { 
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(friendsPaginationCount, friendCount);
		prefsEditor.commit();
	}
	
	public void incrementFriendsPaginationCount(int value){
		int count =  getFriendsPaginationCount();
		count = count + value;
		setFriendsPaginationCount(count);
	}
	
	/**
	 * The count never drops below zero: a stored count of 3 decreased by 5 is saved as 0.
	 */
	public void decrementFriendsPaginationCount(int value){
		int count =  getFriendsPaginationCount();
		count = count - value;
		if(count < 0) 
			count = 0;
		setFriendsPaginationCount(count);
	}
	
	public int getTotalFriends() { 
		// The default argument is evaluated before the lookup, so the database count is queried on
		// every call but is used only when no total has been stored.
		int numberOfFriends = sharedPrefs.getInt(totalNumberOfFriends, (int)DatabaseManager.getInstance(context).getFriendsCount());
		return numberOfFriends;
	}
	
	public void setTotalFriends(int friendCount) { 
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(totalNumberOfFriends, friendCount);
		prefsEditor.commit();
	}
	
	public void incrementFriends(int value){
		int totalFriends =  getTotalFriends();
		totalFriends = totalFriends + value;
		setTotalFriends(totalFriends);
	}
	
	/**
	 * Clamps the same way as the pagination count, so 2 minus 4 is stored as 0.
	 */
	public void decrementFriends(int value){
		int totalFriends =  getTotalFriends();
		totalFriends = totalFriends - value;
		if(totalFriends < 0) 
			totalFriends = 0;
		setTotalFriends(totalFriends);
	}
	
	public void setShareUrl(String url) { 
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(shareUrl, url);
		prefsEditor.commit();
	}
	
	public String getShareUrl() { 
		// Falls back to a fixed built-in value when no URL has been stored.
		return sharedPrefs.getString(shareUrl, "484b07a156c1ce80fe9ec1df4b874589");
	}

	public boolean getFacebookInfoUpdated() {
		return sharedPrefs.getBoolean("FacebookInfoUpdated", false);
	}

	public void setFacebookInfoUpdated(boolean val) {
		sharedPrefs.edit().putBoolean("FacebookInfoUpdated", val).commit();
	}

	public boolean getLinkedInInfoUpdated() {
		return sharedPrefs.getBoolean("LinkedInInfoUpdated", false);
	}

	public void setLinkedInInfoUpdated(boolean val) {
		sharedPrefs.edit().putBoolean("LinkedInInfoUpdated", val).commit();
	}

	/**
	 * Stored interests have the form " #a #b". Everything except letters, digits, '_', spaces and
	 * '#' is stripped before splitting on '#', and each piece is trimmed. New comma-separated
	 * interests are appended unless already present (case-sensitive match), then the list is
	 * sorted. Example: "#music #art" plus "art,travel" gives " #art #music #travel".
	 */
	public void addInterests(String interests) {
		String oldInterests = sharedPrefs.getString("interests", "");
		ArrayList<String> selectedAttributes = new ArrayList<String>();
		if(oldInterests != null) {
			// Stripping other characters first keeps stray commas or punctuation from earlier
			// saves out of the parsed tags.
			oldInterests = oldInterests.replaceAll("[^\\p{L}\\p{M}\\p{N}_# ]","");
			String []oldInterestsArray = oldInterests.split("#");
			for(int i=0; i<oldInterestsArray.length; i++) {
				String interest = oldInterestsArray[i].trim();
				if(interest != null && interest.length() > 0) {
					selectedAttributes.add(interest);
				}
			}
		}
		
		// When the split yields nothing, the method returns before writing or posting, leaving the
		// stored interests unchanged.
		String []newInterestsArray = new datapart().split(interests, ",");
		if(newInterestsArray != null && newInterestsArray.length > 0) {
			for(int i=0; i<newInterestsArray.length; i++) {
				String interest = newInterestsArray[i];
				if(interest != null && interest.length() > 0  && !interest.equalsIgnoreCase(" ") && !selectedAttributes.contains(interest)) {
					selectedAttributes.add(interest);
				}
			}
		}
		else {
			return;
		}
		
		Collections.sort(selectedAttributes);
		String newInterests = "";
		for(String interest : selectedAttributes) {
			if(newInterests != null) {
				newInterests += " #"+interest;
			}
			else {
				newInterests = "#"+interest;
			}
		}
		sharedPrefs.edit().putString("interests", newInterests).commit();
		
		ProfileUpdated event = new ProfileUpdated();
		// The event carries a profile reread from storage, so subscribers see the merged, sorted
		// interests.
		event.profile = GetUserProfile();
		EventBus.getDefault().post(event);
	}
	
	/**
	 * Adds a small fixed step to the stored quota, capped at the master quota, and does nothing
	 * once the quota is already full.
	 */
	public void updateDailyQuota() {
		float defDailyQuota = getMasterDailyQuota();
		float dailyQuota = getDailyQuota(false);

		if(getDailyQuota(false) < defDailyQuota) { //quota is reduced
			int totalDuration = 24*60*60;
			// The step is a quarter of one second's refill: with a master quota of 86400 the step
			// is 0.25.
			float cQuota = defDailyQuota/totalDuration/4.0f;

			dailyQuota += cQuota;
			if(dailyQuota > defDailyQuota)
				dailyQuota = defDailyQuota;

			// setDailyQuota also stamps the current time, so the time-based refill that
			// getDailyQuota included is now banked into the stored value.
			setDailyQuota(dailyQuota);
		}
	}
	public void setDailyQuota(float dailyQuota) {
		sharedPrefs.edit().putFloat("dailypeoplequota", dailyQuota).commit();
		// The timestamp lets getDailyQuota measure how much refill has built up since this save.
		sharedPrefs.edit().putLong("lastTimeDailyLimitSaved", System.currentTimeMillis()).commit();

		DailyQuotaUpdayed event = new DailyQuotaUpdayed();
		EventBus.getDefault().post(event);
	}
	public float getDailyQuota(boolean save) { //save: store the refilled value and reset the save time
		// With nothing stored, the quota starts full and the elapsed time is zero, so a first read
		// returns the master quota.
		float lastSavedLimit = sharedPrefs.getFloat("dailypeoplequota", getMasterDailyQuota());
		float maxLimit = getMasterDailyQuota();
		long lastTime = sharedPrefs.getLong("lastTimeDailyLimitSaved", System.currentTimeMillis());

		DateTime now = new DateTime();
		DateTime last = new DateTime(lastTime);

		// Example: master 100, saved 40 and 21600 seconds (six hours) elapsed give 40 +
		// 21600*100/86400 = 65.
		int duration = Seconds.secondsBetween(last, now).getSeconds();
		// the quota refills linearly, the full master quota per day
		float currentLimit = lastSavedLimit + (duration*maxLimit)/(24.0f*60.0f*60.0f);
		if(currentLimit > maxLimit)
			currentLimit = maxLimit;

		// With save set, the refilled value is written and the time reset, so the next read
		// refills from now instead of counting the same span twice.
		if(save) {
			setDailyQuota(currentLimit);
		}
		return currentLimit;
}
	//storing the maximum daily point available to the current user.
	public float getMasterDailyQuota() {
		// With no master quota stored this is 0, so the daily quota neither refills nor grows.
		return sharedPrefs.getFloat("masterDailypeoplequota", 0.0f);
	}
	public void setMasterDailyQuota(float dailyQuota) {
		sharedPrefs.edit().putFloat("masterDailypeoplequota", dailyQuota).commit();
	}

	public float allowedNumberOfUsers(boolean save) {
		// The total is the time-refilled daily quota plus the quantity of the purchased people
		// item, when one exists: 12.5 plus 10 purchased gives 22.5.
		PurchasedItem item = DatabaseManager.getInstance(context).getPurchasedItem(StoreView.StoreItemType.PPL.getValue());
		float allowedNumber = getDailyQuota(save);
		if(item != null) {
			allowedNumber += item.quantity;
		}
		return allowedNumber;
	}
	/**
	 * Uses the free daily quota first and takes any remainder from purchased items; save is passed
	 * to getDailyQuota, so the refill may be stored before the deduction.
	 */
	public void deductFromAllowedNumber(int numberTodeduct, boolean save) {
		float dailyQuota = getDailyQuota(save);
		// Example: quota 3.7 and 5 to deduct set the quota to 0 and take 5 - 3 = 2 from purchased
		// items, since the cast truncates the fractional part.
		if(numberTodeduct > dailyQuota) { //deducting from paid item.
			setDailyQuota(0.0f);
			GHUtils.getInstance().deductPeopleFromPurchased(numberTodeduct - (int) dailyQuota, context);
		}
		else {
			dailyQuota -= numberTodeduct;
			setDailyQuota(dailyQuota);
		}
		// Runs after either branch, so the follow-up update happens whether or not purchased items
		// were touched.
		GHUtils.getInstance().updateDailyQuota(context);
	}
}
