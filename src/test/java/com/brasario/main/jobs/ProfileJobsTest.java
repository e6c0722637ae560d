/*
 * Exercises the own profile tab, photo upload, likes and comments, and another user's profile
 * through MainActivity under Robolectric, seeding and reading back server data through
 * StandIns.rest().state. Most tests sign up, seed server records, then call openOwnProfile, which
 * sets the main and mainController fields that the result and service helpers depend on. Screens
 * started for a result are built by hand from the next started intent, and their results are
 * handed back to MainActivity, while queued RequestService starts are drained by
 * runRequestService. Waits go through await, which reopens EventBus subscriber methods on each
 * poll. PictureStore answers MediaStore image queries for the gallery flows.
 */
package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.brasario.main.AppStartTest;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.SelectedAttributes;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.brasario.main.view.ContactProfileHalo;
import com.brasario.main.view.FriendList;
import com.brasario.main.view.FullImageActivity;
import com.brasario.main.view.GHGallery;
import com.brasario.main.view.ImageGallery;
import com.brasario.main.view.InterestsList;
import com.brasario.main.view.MyFriendList;
import com.brasario.main.view.MyProfileView;
import com.brasario.main.view.PhotosPreview;
import com.brasario.main.view.PhotosView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.ProfileAbout;
import com.brasario.main.view.ProfileHalos;
import com.brasario.main.view.ProfileView;
import com.brasario.main.view.SelectInterest;
import com.brasario.main.view.SelectProfileImageDialog;
import com.brasario.main.view.SettingsView;
import com.brasario.main.view.SignUpOptions;
import com.brasario.main.view.UserCommentsView;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;
import com.google.code.linkedinapi.schema.impl.NameTypeImpl;
import com.google.code.linkedinapi.schema.impl.PersonImpl;
import com.google.code.linkedinapi.schema.impl.SkillImpl;
import com.google.code.linkedinapi.schema.impl.SkillsImpl;

import de.greenrobot.event.EventBus;

/**
 * The own profile (tab 4), its pictures and photos, and another user's profile, against the
 * stand-ins.
 */
public class ProfileJobsTest extends JobTestCase {

	/**
	 * The device's picture store, set up by the test: MediaStore's images table in SQLite. A
	 * cursor from the system's media provider reaches the app from another process, as a window
	 * cursor whose column lookup ignores case, so replies are copied into such a cursor (a
	 * MatrixCursor) rather than handed over as the in-process SQLiteCursor.
	 */
	public static class PictureStore extends ContentProvider {
		/**
		 * In-memory database made in onCreate; its rows live only as long as this provider.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names are MediaStore's image columns, so queries built with MediaStore's
			// constants resolve against this table.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, "
					+ "bucket_display_name TEXT, _size INTEGER, date_added INTEGER)");
			return true;
		}

		/**
		 * bucket_id is the bucket name's hashCode as text, so pictures added with one bucket name
		 * share a folder; date_added is in seconds, as MediaStore keeps it.
		 */
		void add(File file, String bucket) {
			ContentValues v = new ContentValues();
			v.put("_data", file.getPath());
			v.put("bucket_id", String.valueOf(bucket.hashCode()));
			v.put("bucket_display_name", bucket);
			v.put("_size", file.length());
			v.put("date_added", System.currentTimeMillis() / 1000);
			db.insert("images", null, v);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.getPathSegments().size() == 4) {
				selection = "_id=?";
				args = new String[] { uri.getLastPathSegment() };
			}
			Cursor c = db.query("images", projection, selection, args, null, null, sortOrder);
			// Every value is copied as a string into a cursor with the same column names and row
			// order; the source cursor is closed before the copy is returned.
			MatrixCursor copy = new MatrixCursor(c.getColumnNames());
			while (c.moveToNext()) {
				Object[] row = new Object[c.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = c.getString(i);
				copy.addRow(row);
			}
			c.close();
			return copy;
		}

		@Override
		public String getType(Uri uri) {
			// Every row is reported as JPEG, which is what picture() writes.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes through the resolver are ignored; rows only enter through add.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Set by openOwnProfile; runStartedForResult and receiveResult use them, so a test opens the
	 * profile before calling either.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	/**
	 * The signed-up user of the running test, matched against server records by owner, sender or
	 * id.
	 */
	private BrasaRioUser me;

	/**
	 * On Android a public method can be called by reflection whatever its class's access, so
	 * EventBus reaches the subscribers of package-private classes (PhotosView's adapter); the JVM
	 * asks for the class's access too. Opens every subscriber method found so far.
	 */
	@SuppressWarnings("unchecked")
	private static void openSubscribers() throws Exception {
		// The cache is a static field of SubscriberMethodFinder, read with get(null); each cached
		// SubscriberMethod's reflected Method is made accessible in place.
		Field cache = Class.forName("de.greenrobot.event.SubscriberMethodFinder").getDeclaredField("methodCache");
		cache.setAccessible(true);
		Field method = Class.forName("de.greenrobot.event.SubscriberMethod").getDeclaredField("method");
		method.setAccessible(true);
		Map<String, List<Object>> methods = (Map<String, List<Object>>) cache.get(null);
		// Iterated under the cache map's own lock so a registration on another thread cannot
		// change it mid-loop.
		synchronized (methods) {
			for (List<Object> list : methods.values())
				for (Object m : list)
					((Method) method.get(m)).setAccessible(true);
		}
	}

	/** waitFor, with the subscribers registered meanwhile opened (see openSubscribers). */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Opening runs before each check, so a subscriber registered since the last poll can
		// receive events by the time the condition looks for their effect.
		waitFor(() -> {
			openSubscribers();
			return condition.call();
		});
	}

	private static BackendState state() {
		return StandIns.rest().state;
	}

	/** Starts the app and opens tab 4, once the start has fetched the user's profile. */
	private MyProfileView openOwnProfile() throws Exception {
		// Tab 4 is chosen after setup and the main looper idled so the tab's fragment is attached
		// before it is looked up by class name.
		mainController = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main = mainController.get();
		main.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		MyProfileView profile = (MyProfileView) main.getSupportFragmentManager().findFragmentByTag(MyProfileView.class.getName());
		// A non-empty name means the profile fetched during the start has arrived.
		await(() -> text(profile, R.id.profile_name).length() > 0);
		return profile;
	}

	/** A JPEG of the given size, as a picture the user picks. */
	private File picture(String name, int width, int height) throws Exception {
		File file = new File(app.getCacheDir(), name);
		// A blank RGB image with one coloured pixel, written as JPEG into the cache directory;
		// reusing a name overwrites the earlier file.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff8800);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * Runs the activity the screen started for a result (the crop stand-in) and hands its result
	 * back to MainActivity.
	 */
	private void runStartedForResult() {
		// Only the next for-result intent is taken; its target class is loaded by the component's
		// name (see classOf).
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity done = Robolectric.buildActivity(classOf(started), started).setup().get();
		// The result code and data are whatever the built activity set during its setup.
		shadowOf(main).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> classOf(Intent intent) {
		try {
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the RequestService starts the app asked for, in one service as Android would. */
	private void runRequestService() {
		// One controller is made from the first intent and reused, so onCreate runs once; each
		// queued start gets the next start id, 1, 2 and so on. With nothing queued the loop does
		// nothing, and every queued start is taken to be for RequestService.
		ServiceController<RequestService> service = null;
		Intent intent;
		int id = 0;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(RequestService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++id);
		}
	}

	/**
	 * The text of a TextView in the fragment's view; the fragment must already have a view.
	 */
	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/**
	 * The pager holds halos, About and photos at pages 0, 1 and 2; the edits made there are
	 * expected to reach the server only after another tab is chosen.
	 */
	@Test
	public void ownProfileEditsAreSentWhenTheTabIsLeft() throws Exception {
		me = signUp("Ana");
		sentHalo(me.getUserId(), "Cafe na praia?");
		MyProfileView profile = openOwnProfile();
		assertEquals("Ana Silva", text(profile, R.id.profile_name));
		assertTrue(profile.getTab(0) instanceof ProfileHalos);
		Fragment halos = profile.getTab(0);
		await(() -> shows(halos, "Cafe na praia?"));
		ProfileAbout about = (ProfileAbout) profile.getTab(1);
		assertTrue(profile.getTab(2) instanceof PhotosView);
		assertEquals(me.getEmail(), text(about, R.id.profile_about_email));

		// The bio is typed on the About page, the first name and birthday come back as edit results
		((EditText) about.getView().findViewById(R.id.profile_about_text)).setText("Samba and code");
		// The name edit comes back as a key and value; only the first name changes, so the header
		// reads Anna Silva.
		profile.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("key", "firstName").putExtra("value", "Anna"));
		// The static flag is cleared before each date result in this file; being static, its value
		// carries over between tests.
		MyProfileView.OnDateSetFired = false;
		// Months are zero-based: day 5, month 0, year 1995 is 5 January 1995, which the server is
		// expected to hold as 1995-01-05T00:00:00.000Z.
		profile.onActivityResult(102, Activity.RESULT_OK,
				new Intent().putExtra("day", 5).putExtra("month", 0).putExtra("year", 1995));
		assertEquals("Anna Silva", text(profile, R.id.profile_name));

		// The interests row opens SelectInterest, which answers with the chosen names
		profile.getView().findViewById(R.id.profile_attributes).performClick();
		assertEquals(SelectInterest.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SelectedAttributes chosen = new SelectedAttributes();
		chosen.callingClass = "MyProfileView";
		chosen.selectedAttributes = new ArrayList<String>(Arrays.asList("samba", "jazz"));
		// The picker's answer is posted on EventBus rather than returned as a result, with
		// callingClass naming the profile as its caller.
		EventBus.getDefault().post(chosen);
		assertEquals("#samba\n#jazz", text(profile, R.id.profile_user_attributes));

		// Leaving the tab saves
		main.setCurrentTab(0);
		BackendState.User user = state().users.get(me.getUserId());
		// Polled until both the two interests and the new first name arrive; bio and birthday are
		// checked once after.
		waitFor(() -> user.attributes.size() == 2 && "Anna".equals(user.firstname));
		assertEquals("Samba and code", user.bio);
		assertEquals("1995-01-05T00:00:00.000Z", user.birthday);
		// The saved interest names come back comma-joined in the order they were picked.
		assertEquals("samba,jazz", state().attributeNames(user));

		// Back on the tab, the About page shows the saved birthday as that day wherever the user is
		TimeZone zone = TimeZone.getDefault();
		// São Paulo is west of UTC, so midnight UTC on 5 January is still 4 January there; the
		// About page must still show 5 January. The previous default is restored in finally so
		// later tests keep it.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
		try {
			main.setCurrentTab(4);
			ShadowLooper.idleMainLooper();
			profile = (MyProfileView) main.getSupportFragmentManager().findFragmentByTag(MyProfileView.class.getName());
			java.text.DateFormat day = android.text.format.DateFormat.getDateFormat(app);
			// The expected text is the UTC formatting of the date parsed from 1-5-1995, so it
			// reads as the same day as the stored birthday.
			day.setTimeZone(TimeZone.getTimeZone("UTC"));
			Fragment shown = null;
			// The pager may hold more than one ProfileAbout; the last one that has a view is the
			// one compared.
			for (Fragment page : profile.getChildFragmentManager().getFragments())
				if (page instanceof ProfileAbout && page.getView() != null)
					shown = page;
			assertEquals(day.format(DateHelper.parseBirthday("1-5-1995")), text(shown, R.id.profile_about_birthday));
		} finally {
			TimeZone.setDefault(zone);
		}

		// Friend count and the options icon open their screens inside the tab
		profile.getView().findViewById(R.id.profile_friend_count).performClick();
		assertTrue(profile.getChildFragmentManager().findFragmentById(R.id.layout_myProfile) instanceof MyFriendList);
		// The friend list is popped before the options icon is tried, so each screen opens over
		// the profile itself.
		profile.popFragment();
		profile.getView().findViewById(R.id.topicon1).performClick();
		assertTrue(profile.getChildFragmentManager().findFragmentById(R.id.layout_myProfile) instanceof SettingsView);
	}

	/**
	 * A 1200 by 800 picture is picked from the gallery, cropped and uploaded; then a queued cover
	 * photo goes out the same way.
	 */
	@Test
	public void newProfilePictureIsCroppedUploadedAndShown() throws Exception {
		me = signUp("Bia");
		MyProfileView profile = openOwnProfile();
		profile.getView().findViewById(R.id.profile_thumbnail).performClick();
		SelectProfileImageDialog dialog = (SelectProfileImageDialog) main.getSupportFragmentManager()
				.findFragmentByTag("selectImageDialog");
		dialog.getView().findViewById(R.id.gallery).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// The gallery button goes through a chooser, and the chosen file's URI is handed straight
		// back to MainActivity.
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("pick.jpg", 1200, 800))));

		// The copy is cropped square, then the thumbnail and the original go out through RequestService
		runStartedForResult();
		// The new hash is read from MyProfileView's static profile after the crop and before the
		// service runs.
		String name = MyProfileView.profile.getImageHash();
		runRequestService();
		BackendState.User user = state().users.get(me.getUserId());
		// Done only when the server, the pending queue (null once empty) and the saved profile all
		// agree on the new hash.
		waitFor(() -> name.equals(user.imagehash) && DatabaseManager.getInstance(app).getPendingRequests() == null
				&& name.equals(ProfilePreferences.getInstance(app).GetUserProfile().getImageHash()));
		// The name starts with brasario_ and ends with an underscore, the user's id and .jpg.
		assertTrue(name.startsWith("brasario_") && name.endsWith("_" + me.getUserId() + ".jpg"));
		assertNotNull(state().images.get("thumbnails/" + name));
		assertNotNull(state().images.get("original_images/" + name));
		// inJustDecodeBounds reads only the size; a square crop gives equal width and height,
		// where the pick was 1200 by 800.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(GHUtils.getInstance().getProfileFile(name).getPath(), size);
		assertEquals(size.outWidth, size.outHeight);
		assertEquals(name, DatabaseManager.getInstance(app).getContactWithId(me.getUserId()).getImageHash());
		// Once the picture is set the name_initrl view is expected to be INVISIBLE.
		assertEquals(View.INVISIBLE, profile.getView().findViewById(R.id.name_initrl).getVisibility());

		// A cover photo waiting in the queue goes out the same way
		GHUtils.getInstance().copyFile(GHUtils.getInstance().getCoverPhotoFile("cover_1.jpg"), picture("c.jpg", 400, 300));
		// The request is queued under its type and file name, and its requestId tells
		// startRequestService which entry to send; runRequestService then runs that start.
		PendingRequest cover = GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_COVER_PHOTO,
				"cover_1.jpg");
		profile.startRequestService(GHUtils.PENDING_REQUEST_TYPE.SEND_COVER_PHOTO, cover.requestId);
		runRequestService();
		waitFor(() -> "cover_1.jpg".equals(user.coverphoto));
		assertNotNull(state().images.get("coverphoto/cover_1.jpg"));
	}

	/** The photos grid the profile's pager shows. */
	private static GridView shownGrid(MyProfileView profile) {
		return (GridView) profile.getView().findViewById(R.id.grid_profile_photos);
	}

	@Test
	public void photosPickedInTheGalleryAreListedLikedCommentedAndDeleted() throws Exception {
		me = signUp("Caio");
		MyProfileView profile = openOwnProfile();
		// A bio typed on About, then another tab and back: the tab's view is made again
		((EditText) profile.getTab(1).getView().findViewById(R.id.profile_about_text)).setText("Surf");
		main.setCurrentTab(0);
		main.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		// profile_photos opens the photos page; cell 0 of its grid is the add tile that
		// pickBothPicturesInTheGallery taps.
		profile.getView().findViewById(R.id.profile_photos).performClick();
		GridView grid = shownGrid(profile);
		pickBothPicturesInTheGallery(grid);

		// PhotosPreview lists both; done uploads the copies and hands their names to the photos tab
		Intent previewIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The preview is given the paths of the copies, which already carry the brasario_ prefix.
		assertEquals(2, previewIntent.getStringArrayListExtra("image").size());
		assertTrue(new File(previewIntent.getStringArrayListExtra("image").get(0)).getName().startsWith("brasario_"));
		PhotosPreview preview = Robolectric.buildActivity(PhotosPreview.class, previewIntent).setup().get();
		shadowOf(preview).clickMenuItem(R.id.preview_action_finish);
		receiveResult(previewIntent, preview);
		// Three cells: the add tile and both new photos, counted at once while the server copy is
		// still polled below.
		assertEquals(3, grid.getAdapter().getCount());
		await(() -> mine().size() == 2);

		// Back on the tab, the grid lists them from the server; a tap opens ImageGallery with their ids
		main.setCurrentTab(0);
		main.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		GridView again = shownGrid(profile);
		await(() -> again.getAdapter().getCount() == 3 && again.getChildAt(2) != null);
		// Cell 1 is the first photo, as cell 0 is the add tile.
		again.getChildAt(1).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		List<Integer> ids = opened.getIntegerArrayListExtra(ImageGallery.PHOTOIDS_ARRAY);
		// ImageGallery receives the ids of all the user's photos, in no set order, hence the
		// comparison as sets.
		assertEquals(mine(), new HashSet<Integer>(ids));
		BackendState.Photo photo = state().photos.get(ids.get(0));
		ImageGallery viewer = Robolectric.buildActivity(ImageGallery.class, opened).setup().get();
		TextView likes = (TextView) viewer.findViewById(R.id.tv_photo_like);
		TextView comments = (TextView) viewer.findViewById(R.id.tv_photo_comments);

		// Like and unlike
		View like = viewer.findViewById(R.id.image_photo_like);
		// The like view's tag holds the liked state: FALSE once loaded, TRUE after a like has been
		// answered.
		await(() -> Boolean.FALSE.equals(like.getTag()));
		like.performClick();
		await(() -> Boolean.TRUE.equals(like.getTag()) && photo.likes.containsKey(me.getUserId()));
		assertEquals("1 Likes", likes.getText().toString());
		like.performClick();
		await(() -> Boolean.FALSE.equals(like.getTag()) && photo.likes.isEmpty());
		assertEquals("0 Likes", likes.getText().toString());

		// A blank comment is refused; a comment is sent, then deleted
		comments.performClick();
		ShadowLooper.idleMainLooper();
		Fragment commentsView = viewer.getSupportFragmentManager().findFragmentByTag(UserCommentsView.class.getName());
		EditText comment = (EditText) commentsView.getView().findViewById(R.id.etComment);
		ListView list = (ListView) commentsView.getView().findViewById(R.id.lvUserComments);
		// Two spaces count as blank, so the list stays empty.
		comment.setText("  ");
		commentsView.getView().findViewById(R.id.ivSendComment).performClick();
		assertEquals(0, list.getAdapter().getCount());
		comment.setText("Linda!");
		commentsView.getView().findViewById(R.id.ivSendComment).performClick();
		// Waits until the row's delete icon is visible before tapping it.
		await(() -> commentsOn(photo).size() == 1 && list.getChildAt(0) != null
				&& list.getChildAt(0).findViewById(R.id.iv_delete_comment).getVisibility() == View.VISIBLE);
		assertEquals("Linda!", commentsOn(photo).get(0).text);
		assertEquals("1 Comments", comments.getText().toString());
		list.getChildAt(0).findViewById(R.id.iv_delete_comment).performClick();
		confirmPopUp(viewer);
		// The server keeps a deleted comment with its deleted flag set, so commentsOn still finds
		// it.
		await(() -> commentsOn(photo).get(0).deleted && list.getAdapter().getCount() == 0);
		assertEquals("0 Comments", comments.getText().toString());

		// Delete the photo
		viewer.onBackPressed();
		viewer.findViewById(R.id.topicon1).performClick();
		confirmPopUp(viewer);
		// The grid of the rebuilt tab drops to two cells, the add tile and the remaining photo,
		// and the gallery is expected to close.
		await(() -> photo.deleted && again.getAdapter().getCount() == 2);
		assertTrue(viewer.isFinishing());
	}

	/**
	 * One photo is seeded on the server; the second tap lands while the reply to the first like is
	 * still unhandled.
	 */
	@Test
	public void aSecondTapBeforeTheLikeIsAnsweredUnlikes() throws Exception {
		me = signUp("Lia");
		BackendState.Photo photo = myPhoto();
		ImageGallery gallery = openOwnPhoto(openOwnProfile());
		View like = gallery.findViewById(R.id.image_photo_like);
		await(() -> Boolean.FALSE.equals(like.getTag()));
		like.performClick();
		// the like has reached the server, its answer is not handled yet
		for (int i = 0; i < 500 && !photo.likes.containsKey(me.getUserId()); i++)
			Thread.sleep(20);
		// The loop above sleeps at most 500 × 20 ms = 10 seconds, watching only the server state,
		// and the second tap follows at once.
		like.performClick();
		// The count drops to zero at once; after settle the server must hold no like either.
		assertEquals("0 Likes", ((TextView) gallery.findViewById(R.id.tv_photo_like)).getText().toString());
		settle();
		assertTrue(photo.likes.isEmpty());
	}

	/**
	 * In the preview the photo on show is removed, and the one shown after it must still take a
	 * rotation.
	 */
	@Test
	public void thePhotoShownAfterTheShownOneIsRemovedCanBeTurned() throws Exception {
		me = signUp("Duda");
		MyProfileView profile = openOwnProfile();
		profile.getView().findViewById(R.id.profile_photos).performClick();
		pickBothPicturesInTheGallery(shownGrid(profile));

		// In the preview the first photo is shown, then removed; the other one shows and is turned
		Intent previewIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotosPreview preview = Robolectric.buildActivity(PhotosPreview.class, previewIntent).setup().get();
		GridView thumbnails = (GridView) preview.findViewById(R.id.preview_selcted_images);
		ShadowLooper.idleMainLooper();
		// Cell 1 is shown, then its own remove button is tapped; two cells are expected to remain.
		thumbnails.getChildAt(1).performClick();
		thumbnails.getChildAt(1).findViewById(R.id.preview_image_remove).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, thumbnails.getAdapter().getCount());
		// Rotating must leave a picture in the large view.
		shadowOf(preview).clickMenuItem(R.id.preview_action_rotate);
		assertNotNull(((ImageView) preview.findViewById(R.id.preview_image)).getDrawable());
	}

	/**
	 * Puts two pictures in the device's store, then goes from the photos grid's add tile to GHGallery
	 * and picks both.
	 */
	private void pickBothPicturesInTheGallery(GridView grid) throws Exception {
		// Built under MediaStore.AUTHORITY so queries for MediaStore's URIs reach this provider;
		// both pictures share the Camera bucket, so the gallery shows one folder.
		PictureStore store = Robolectric.buildContentProvider(PictureStore.class).create(MediaStore.AUTHORITY).get();
		store.add(picture("beach.jpg", 640, 480), "Camera");
		store.add(picture("hill.jpg", 480, 640), "Camera");
		// Cell 0 of the photos grid opens a popup menu, whose gallery item is clicked through its
		// listener.
		grid.getChildAt(0).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.upload_using_gallery));

		// GHGallery: the folder, then both pictures in it
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		GHGallery gallery = Robolectric.buildActivity(GHGallery.class, pick).setup().get();
		GridView cells = (GridView) gallery.findViewById(R.id.gh_gallery_gridview);
		waitFor(() -> cells.getChildCount() == 1);
		assertEquals("Camera", ((TextView) cells.getChildAt(0).findViewById(R.id.gh_gallery_item_text)).getText().toString());
		// A tap on the folder replaces its cell with the folder's two pictures.
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		waitFor(() -> cells.getChildCount() == 2);
		// One picture is checked directly and the other by a click, so both are selected in the
		// choice mode.
		cells.setItemChecked(0, true);
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		// The choice action mode is a private field of AbsListView, so it is read by reflection to
		// press its OK item, which must finish GHGallery.
		Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(cells)).getMenu().performIdentifierAction(R.id.context_menu_ok, 0);
		assertTrue(gallery.isFinishing());
		receiveResult(pick, gallery);
	}

	/** Hands a screen's result back to MainActivity, stopped meanwhile, as Android does. */
	private void receiveResult(Intent started, Activity screen) {
		// Paused, saved and stopped, then restarted, so the result arrives after the restart and
		// before the resume.
		mainController.pause().saveInstanceState(new Bundle()).stop().restart();
		shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		mainController.resume();
	}

	/** The ids of the user's photos on the server. */
	private Set<Integer> mine() {
		// Photos marked deleted on the server are left out.
		Set<Integer> ids = new HashSet<Integer>();
		for (BackendState.Photo p : state().photos.values())
			if (p.owner == me.getUserId() && !p.deleted)
				ids.add(p.id);
		return ids;
	}

	/** A photo of the user on the server. */
	private BackendState.Photo myPhoto() throws Exception {
		// The image bytes go under the same user_photos folder that is passed to newPhoto, keyed
		// by the photo's hash.
		BackendState.Photo photo = state().newPhoto(me.getUserId(), "user_photos");
		photo.imagehash = "photo_" + photo.id + ".jpg";
		BackendState.Image image = new BackendState.Image();
		image.bytes = Files.readAllBytes(picture(photo.imagehash, 64, 64).toPath());
		image.contentType = "image/jpeg";
		state().images.put("user_photos/" + photo.imagehash, image);
		return photo;
	}

	/** Opens the first photo of the photos tab of the own profile. */
	private ImageGallery openOwnPhoto(MyProfileView profile) throws Exception {
		// Expects two cells, the add tile and a single photo, and opens the photo at cell 1.
		GridView grid = (GridView) profile.getTab(2).getView().findViewById(R.id.grid_profile_photos);
		await(() -> grid.getAdapter().getCount() == 2 && grid.getChildAt(1) != null);
		grid.getChildAt(1).performClick();
		return Robolectric.buildActivity(ImageGallery.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** A halo the user sent, on the server. */
	private static void sentHalo(int sender, String content) {
		// createdAt and updatedAt share one tick of the state's clock.
		BackendState.Halo halo = state().newHalo();
		halo.senderId = sender;
		halo.content = content;
		halo.createdAt = halo.updatedAt = state().tick();
	}

	/** Whether the page of a pager shows the text. */
	private static boolean shows(Fragment page, String text) {
		// False while the page has no view yet.
		return page.getView() != null && AppStartTest.texts(page.getView()).contains(text);
	}

	/** The comments on a photo on the server. */
	private static List<BackendState.Comment> commentsOn(BackendState.Photo photo) {
		// Deleted comments are included, so callers check their deleted flag.
		List<BackendState.Comment> list = new ArrayList<BackendState.Comment>();
		for (BackendState.Comment c : state().comments.values())
			if (c.photoId == photo.id)
				list.add(c);
		return list;
	}

	/** Starts the PopUp the screen opened and confirms it. */
	private static void confirmPopUp(Activity from) {
		// Takes the next activity the screen started, which must be a PopUp, and presses OK.
		PopUp popUp = Robolectric.buildActivity(PopUp.class, shadowOf(from).getNextStartedActivity()).setup().get();
		popUp.findViewById(R.id.ok).performClick();
	}

	/**
	 * A commenter with a picture, a place, interests, a friend, a halo and a photo is opened from
	 * a comment on the user's own photo.
	 */
	@Test
	public void commenterProfileShowsPlaceInterestsFriendsPhotosAndPicture() throws Exception {
		// Eva, with a picture, a place, interests, a friend and a photo, comments on Fabi's photo
		BackendState.User evaOnServer = state().newUser();
		evaOnServer.firstname = "Eva";
		evaOnServer.lastname = "Silva";
		evaOnServer.bio = "Dancer";
		evaOnServer.latitude = -22.95;
		evaOnServer.longitude = -43.21;
		evaOnServer.imagehash = "eva.jpg";
		BackendState.Image picture = new BackendState.Image();
		picture.bytes = Files.readAllBytes(picture("eva.jpg", 120, 120).toPath());
		picture.contentType = "image/jpeg";
		state().images.put("thumbnails/eva.jpg", picture);
		for (String interest : new String[] { "samba", "surf", "jazz", "chess" })
			evaOnServer.attributes.put(state().addAttribute(interest + evaOnServer.id, 1, state().tick()).id, true);
		// A friendship with one fresh user makes the count read 1 Friends; the interests above
		// were added as new attributes named with the commenter's id appended.
		state().newFriendship(evaOnServer.id, state().newUser().id);
		sentHalo(evaOnServer.id, "Samba circle at Lapa");
		BackendState.Photo evasPhoto = state().newPhoto(evaOnServer.id, "user_photos");
		evasPhoto.imagehash = "photo_" + evasPhoto.id + ".jpg";
		me = signUp("Fabi");
		BackendState.Comment comment = state().newComment();
		// The comment is attached to a photo owned by the signed-up user.
		comment.photoId = myPhoto().id;
		comment.userId = evaOnServer.id;
		comment.text = "Oi";
		comment.createdAt = state().tick();
		ImageGallery gallery = openOwnPhoto(openOwnProfile());
		gallery.findViewById(R.id.tv_photo_comments).performClick();
		ShadowLooper.idleMainLooper();
		Fragment comments = gallery.getSupportFragmentManager().findFragmentByTag(UserCommentsView.class.getName());
		ListView list = (ListView) comments.getView().findViewById(R.id.lvUserComments);
		await(() -> list.getChildAt(0) != null);
		// Tapping the comment's thumbnail opens the commenter's ProfileView in the comments
		// screen's own container.
		list.getChildAt(0).findViewById(R.id.comments_thumbnail).performClick();

		ProfileView eve = (ProfileView) comments.getChildFragmentManager().findFragmentById(R.id.user_comments_root);
		// Waits until the location text is filled and the name_initrl view is INVISIBLE.
		await(() -> text(eve, R.id.profile_location).length() > 0 && eve.getView().findViewById(R.id.name_initrl).getVisibility() == View.INVISIBLE);
		assertEquals("Eva Silva", text(eve, R.id.profile_name));
		// Expected for the stored latitude -22.95 and longitude -43.21.
		assertEquals("Cell 22.9S 43.2W, Zone 20S 40W", text(eve, R.id.profile_location));
		assertEquals("1 Friends", text(eve, R.id.profile_friend_count));
		// The child fragments are halos, About and photos, in that order.
		Fragment evasHalos = eve.getChildFragmentManager().getFragments().get(0);
		assertTrue(evasHalos instanceof ContactProfileHalo);
		await(() -> shows(evasHalos, "Samba circle at Lapa"));
		ProfileAbout about = (ProfileAbout) eve.getChildFragmentManager().getFragments().get(1);
		await(() -> "Dancer".equals(text(about, R.id.profile_about_text)));
		GridView evasPhotos = (GridView) eve.getChildFragmentManager().getFragments().get(2).getView().findViewById(R.id.grid_profile_photos);
		await(() -> evasPhotos.getAdapter().getCount() == 1);

		// Interests and friends open in the comments screen; the picture opens full size
		eve.getView().findViewById(R.id.profile_user_attributes).performClick();
		assertTrue(comments.getChildFragmentManager().findFragmentById(R.id.user_comments_root) instanceof InterestsList);
		((UserCommentsView) comments).popFragment();
		// Each pop is followed by an idle so the ProfileView is back on top before its next view
		// is tapped.
		ShadowLooper.idleMainLooper();
		eve.getView().findViewById(R.id.profile_friend_count).performClick();
		assertTrue(comments.getChildFragmentManager().findFragmentById(R.id.user_comments_root) instanceof FriendList);
		((UserCommentsView) comments).popFragment();
		ShadowLooper.idleMainLooper();
		eve.getView().findViewById(R.id.profile_thumbnail).performClick();
		FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, shadowOf(gallery).getNextStartedActivity())
				.setup().get();
		ImageView image = (ImageView) full.findViewById(R.id.full_image_view);
		await(() -> image.getDrawable() != null);
		// 120, the width of the seeded 120 by 120 picture.
		assertEquals(120, image.getDrawable().getIntrinsicWidth());
	}

	/**
	 * Skills from a LinkedIn person object are saved as the user's interests.
	 */
	@Test
	public void linkedInSkillsBecomeInterests() throws Exception {
		me = signUp("Hugo");
		MyProfileView profile = openOwnProfile();
		// What LinkedIn's API returns for the user (the sign-in itself needs LinkedIn's servers)
		PersonImpl person = new PersonImpl();
		SkillsImpl skills = new SkillsImpl();
		for (String name : new String[] { "Project Management", "C++", "This" }) {
			NameTypeImpl skillName = new NameTypeImpl();
			skillName.setName(name);
			SkillImpl skill = new SkillImpl();
			skill.setSkill(skillName);
			skills.getSkillList().add(skill);
		}
		person.setSkills(skills);
		profile.updateAttributesFromProfile(person);
		BackendState.User user = state().users.get(me.getUserId());
		waitFor(() -> user.attributes.size() == 3);
		// Stored lower-case with spaces and symbols removed: Project Management becomes
		// projectmanagement, C++ becomes c, This becomes this.
		assertEquals("projectmanagement,c,this", state().attributeNames(user));
		// The saved profile keeps another order and case, each name after a space and #, as the
		// expected string shows.
		assertEquals(" #This #c #projectmanagement", ProfilePreferences.getInstance(app).GetUserProfile().getInterests());
	}

	/**
	 * Interests dropped in the picker must be deleted on the server, and a birthday under 13 must
	 * log the user out.
	 */
	@Test
	public void droppedInterestsAreDeletedAndAnUnder13BirthdayLogsOut() throws Exception {
		me = signUp("Iara");
		BackendState.User user = state().users.get(me.getUserId());
		// Seeded on the server before the profile loads, so the tab shows them from the start.
		for (String interest : new String[] { "samba", "jazz" })
			user.attributes.put(state().attributeByName(interest).id, true);
		MyProfileView profile = openOwnProfile();
		await(() -> "#samba\n#jazz".equals(text(profile, R.id.profile_user_attributes)));
		profile.getView().findViewById(R.id.profile_attributes).performClick();
		SelectedAttributes chosen = new SelectedAttributes();
		chosen.callingClass = "MyProfileView";
		chosen.selectedAttributes = new ArrayList<String>(Arrays.asList("jazz", "surf"));
		EventBus.getDefault().post(chosen);
		main.setCurrentTab(0);
		// Samba, no longer picked, is gone and surf has been added.
		waitFor(() -> "jazz,surf".equals(state().attributeNames(user)));

		main.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		MyProfileView.OnDateSetFired = false;
		// A birthday on 31 December twelve years back (month 11 is December) makes the user at
		// most 12 on any day of this year, so under 13.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 12;
		((MyProfileView) main.getSupportFragmentManager().findFragmentByTag(MyProfileView.class.getName())).onActivityResult(102, Activity.RESULT_OK,
				new Intent().putExtra("day", 31).putExtra("month", 11).putExtra("year", year));
		// Started from the application context; MainActivity must be finishing and the local
		// logged-in user gone.
		assertEquals(SignUpOptions.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(DatabaseManager.getInstance(app).GetLoggedInUser());
		mainController.pause().stop().destroy();
	}

	/**
	 * A blocked author's comment is hidden, and a commenter with no location shows as undisclosed.
	 */
	@Test
	public void blockedUsersCommentsAreHiddenAndAnUnlocatedUserIsUndisclosed() throws Exception {
		BackendState.User eva = state().newUser();
		eva.firstname = "Eva";
		BackendState.User gil = state().newUser();
		gil.firstname = "Gil";
		gil.lastname = "Reis";
		me = signUp("Jade");
		// Eva is blocked on this device
		DatabaseManager.getInstance(app).createOrUpdateContact(eva.id, "Eva", null, true, false, true, 'f', 0);
		// One photo with a comment from each author; only the unblocked author's comment is
		// expected in the list.
		int photo = myPhoto().id;
		for (BackendState.User author : new BackendState.User[] { eva, gil }) {
			BackendState.Comment comment = state().newComment();
			comment.photoId = photo;
			comment.userId = author.id;
			comment.text = "Oi from " + author.firstname;
			comment.createdAt = state().tick();
		}
		ImageGallery gallery = openOwnPhoto(openOwnProfile());
		gallery.findViewById(R.id.tv_photo_comments).performClick();
		ShadowLooper.idleMainLooper();
		Fragment comments = gallery.getSupportFragmentManager().findFragmentByTag(UserCommentsView.class.getName());
		ListView list = (ListView) comments.getView().findViewById(R.id.lvUserComments);
		await(() -> list.getChildAt(0) != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Oi from Gil", ((TextView) list.getChildAt(0).findViewById(R.id.tv_comment)).getText().toString());

		list.getChildAt(0).findViewById(R.id.comments_thumbnail).performClick();
		ProfileView gilsProfile = (ProfileView) comments.getChildFragmentManager().findFragmentById(R.id.user_comments_root);
		await(() -> "Gil Reis".equals(text(gilsProfile, R.id.profile_name)) && text(gilsProfile, R.id.profile_location).length() > 0);
		// The commenter has no location on the server, so the undisclosed string is shown.
		assertEquals(app.getString(R.string.undisclosed), text(gilsProfile, R.id.profile_location));
		assertEquals("0 Friends", text(gilsProfile, R.id.profile_friend_count));
		// With no friends, tapping the count opens nothing and the ProfileView stays on top.
		gilsProfile.getView().findViewById(R.id.profile_friend_count).performClick();
		assertTrue(comments.getChildFragmentManager().findFragmentById(R.id.user_comments_root) instanceof ProfileView);
	}

	/**
	 * Paging of comments must skip the blocked author's comment without repeating or losing any
	 * other.
	 */
	@Test
	public void theNextCommentsPageStartsAfterTheBlockedUsersComments() throws Exception {
		BackendState.User eva = state().newUser();
		BackendState.User gil = state().newUser();
		me = signUp("Kai");
		DatabaseManager.getInstance(app).createOrUpdateContact(eva.id, "Eva", null, true, false, true, 'f', 0);
		int photo = myPhoto().id;
		// Sixteen comments c0 to c15, only c0 from the blocked user, so fifteen can be listed in
		// all.
		for (int i = 0; i <= 15; i++) {
			BackendState.Comment comment = state().newComment();
			comment.photoId = photo;
			comment.userId = i == 0 ? eva.id : gil.id;
			comment.text = "c" + i;
			comment.createdAt = state().tick();
		}
		ImageGallery gallery = openOwnPhoto(openOwnProfile());
		gallery.findViewById(R.id.tv_photo_comments).performClick();
		ShadowLooper.idleMainLooper();
		Fragment comments = gallery.getSupportFragmentManager().findFragmentByTag(UserCommentsView.class.getName());
		ListView list = (ListView) comments.getView().findViewById(R.id.lvUserComments);
		// The first page shows fourteen rows; c15 is not among them until the next page loads.
		await(() -> list.getAdapter().getCount() == 14);
		// scrolled to the end, the next page brings the last comment, once
		list.setSelection(13);
		await(() -> list.getAdapter().getCount() > 14);
		// settle lets any repeated page request finish; exactly fifteen rows means c15 arrived
		// once, with no duplicate.
		settle();
		assertEquals(15, list.getAdapter().getCount());
		list.setSelection(14);
		ShadowLooper.idleMainLooper();
		// The last row drawn after scrolling to position 14 must be c15.
		assertEquals("c15", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_comment)).getText().toString());
	}
}
