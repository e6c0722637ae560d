/*
 * Builds and runs a dialog for composing a short message, either to one contact or to an area on
 * the map, with optional hashtag attributes, emoji and one cropped picture. Callers set the type,
 * the user or the center, radius and count, and the attributes before the fragment is created,
 * because onCreate reads the type and user to build the view once and onCreateView only reuses it.
 * A picture goes from the gallery or camera into a fixed file name, is cropped onto itself, and is
 * then previewed. On send, actionOnSend picks sendHaloToUser or sendMessage by type. Both of these
 * validate the text, dismiss the dialog, save a local Halo through addHaloToDb and pass its cId to
 * a network call or the upload service.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Halo;
import com.brasario.main.event.HaloAttributeRemovedEvent;
import com.brasario.main.event.NewHalo;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.ContactTable;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.EmojiconKeyboardHandler;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.UploadService;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import eu.janmuller.android.simplecropimage.CropImage;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The composed view lives in sendMessageView for the whole fragment lifetime: onCreate inflates it
 * and every onCreateView returns that same instance, which is why onDestroyView detaches it from
 * its old parent.
 */
public class SendHaloDialog extends DialogFragment {


	/**
	 * Request codes checked in onActivityResult; CROP is started from this fragment in
	 * startCropImage, while GALLERY and CAMERA are started on the host activity.
	 */
	public static final int GALLERY = 202;
	public static final int CAMERA = 201;
	public static final int CROP = 203;

	/**
	 * sendhalotouser shows the recipient row and sends through sendHaloToUser; any other value,
	 * including null, shows the member count and goes through sendMessage.
	 */
	public static enum SendHaloDialogType {
		sendhalotouser, sendhaloOnMap
	}

	/**
	 * File name of the attached picture, or null when there is none; set when a picker opens,
	 * cleared on a cancelled pick, on remove, and by the send paths once the picture is taken.
	 */
	private String image;
	String sUsers = "";
	String content;
	String userTextList;
	TextView count;
	LinearLayout userll;
	ContactTable user;
	int userCount;
	EditText editText;
	ImageView send;
	ImageView close;
	boolean isComposing;
	/**
	 * Characters left before 240, refreshed only while the text length is between 80 and 240.
	 */
	int remainingCount = 0;
	TextView rCount;
	RelativeLayout reply_bar;
	private LinearLayout interestsll;
	double haloCenterLatitude;
	double haloCenterLongitude;
	/**
	 * Every send passes this value multiplied by 1000, e.g. 5 becomes 5000.
	 */
	int haloRadius = 0;

	/**
	 * Hashtag names shown as tiles and sent comma-joined. setAttributes stores the caller's list
	 * itself, and showAttributes and the tile close buttons remove entries from it.
	 */
	ArrayList<String> attributesList;
	private ImageView ivAddGalleryImage;
	private ImageView ivAddCameraImage;
	private ImageView ivImage;
	private RelativeLayout rlImage;

	public void setSendToRandom(boolean val) {
		sendToRandom = val;
	}

	public boolean getSendToRandom() {
		return sendToRandom;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	int zoomlevel;
	SendHaloDialogType type;
	int mNum;
	Bitmap background;
	GestureDetector gd;
	Activity activity;
	View sendMessageView;
	/**
	 * When true, sendMessage takes the random-recipient path, which sizes the send from the stored
	 * allowance.
	 */
	boolean sendToRandom;
	private ImageView addEmojicon;
	private View emojiconContainer;
	private RelativeLayout rootLayout;
	private EmojiconsPopup emojiconKeyboard;
	EmojiconKeyboardHandler emojiconKeyboardHandler;
	Toast toast;
	private DisplayImageOptions options;

	public int getHaloRadius() {
		return haloRadius;
	}

	public void setHaloRadius(int haloRadius) {
		this.haloRadius = haloRadius;
	}

	public double getHaloCenterLatitude() {
		return haloCenterLatitude;
	}

	public void setHaloCenterLatitude(double haloCenterLatitude) {
		this.haloCenterLatitude = haloCenterLatitude;
	}

	public double getHaloCenterLongitude() {
		return haloCenterLongitude;
	}

	public void setHaloCenterLongitude(double haloCenterLongitude) {
		this.haloCenterLongitude = haloCenterLongitude;
	}

	/**
	 * Joins with bare commas, e.g. ["music","surf"] gives "music,surf"; a null or empty list gives
	 * "".
	 */
	public String getAttributesString() {
		String attributes = "";
		if(attributesList != null){
			for (int i = 0; i < attributesList.size(); i++) {
				if (i != 0) {
					attributes += ",";
				}
				attributes += attributesList.get(i);
			}
			return attributes;
		}

		return attributes;
	}

	public void setAttributes(ArrayList<String> as) {
		attributesList = as;
	}

	public Bitmap getBackground() {
		return background;
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}

	public String getContent() {
		return content;
	}

	public String getUserTextList() {
		return userTextList;
	}

	public int getZoomlevel() {
		return zoomlevel;
	}

	public SendHaloDialogType getType() {
		return type;
	}

	public void setType(SendHaloDialogType type) {
		this.type = type;
	}

	public ContactTable getUser() {
		return user;
	}

	public void setUser(ContactTable user) {
		this.user = user;
	}

	private static String TAG = "SendHaloDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "sendhalo onCreate");
		if (savedInstanceState != null) {
			image = savedInstanceState.getString("image");
			userCount = savedInstanceState.getInt("userCount");
		}
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
		// Inflated with no parent so the same tree can be handed out later from onCreateView.
		sendMessageView = LayoutInflater.from(getActivity()).inflate(
				R.layout.send_halo_dialog, null);
		editText = (EditText) sendMessageView.findViewById(R.id.edittext);
		count = (TextView) sendMessageView.findViewById(R.id.user_count);
		send = (ImageView) sendMessageView.findViewById(R.id.send);
		close = (ImageView) sendMessageView.findViewById(R.id.close);
		rCount = (TextView) sendMessageView.findViewById(R.id.remainingCount);
		reply_bar = (RelativeLayout) sendMessageView
				.findViewById(R.id.reply_bar);
		interestsll = (LinearLayout) sendMessageView
				.findViewById(R.id.interestsll);

		activity = getActivity();

		editText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"type in text area", (long) 0);
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			public void afterTextChanged(Editable s) {
				// The counter appears only near the limit: 80 characters show 160, 235 show 5, and
				// lengths under 80 or over 240 hide it.
				if (s.length() <= 240 && s.length() >= 80) {
					rCount.setVisibility(View.VISIBLE);
					remainingCount = 240 - s.length();

					rCount.setText("" + remainingCount);
				} else {
					rCount.setVisibility(View.GONE);
				}
			}
		});

		// Enter on key-down sends instead of adding a line break; returning true consumes that
		// event, and all other keys pass through.
		editText.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						actionOnSend();
						handled = true;
					}
				}

				return handled;

			}
		});

		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				actionOnSend();
			}
		});

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the direct-to-user dialog logs the close tap; both types dismiss.
				if (SendHaloDialog.this.getType() == SendHaloDialog.SendHaloDialogType.sendhalotouser) {
					EasyTracker.getTracker().sendEvent("ui_action",
							"button_press", "XOnHaloToIndividual", (long) 0);
				}
				SendHaloDialog.this.dismiss();
			}
		});

		userll = (LinearLayout) sendMessageView.findViewById(R.id.userll);
		// In this branch getUser() is dereferenced, so setUser must be called before the fragment
		// is created.
		if (getType() == SendHaloDialogType.sendhalotouser) {
			count.setVisibility(View.GONE);
			userll.setVisibility(View.VISIBLE);
			ImageView image = (ImageView) sendMessageView
					.findViewById(R.id.icon);
			String uri = BrasaRio.getInstance().getImageUriForThumbnail(
					getUser().imageHash);
			Log.v(TAG, "uri: " + uri);
			// With no thumbnail uri, 'm' or 'M' gets emoguy, 'f' or 'F' gets emogirl, and any
			// other gender char gets the smiley.
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, image);
			} else if (getUser().gender != 'm' && getUser().gender != 'M') {
				if (getUser().gender == 'f' || getUser().gender == 'F') {
					image.setImageResource(R.drawable.emogirl);
				} else {
					image.setImageResource(R.drawable.yay_smiley);
				}
			} else {
				image.setImageResource(R.drawable.emoguy);
			}
			TextView name = (TextView) sendMessageView.findViewById(R.id.note);
			name.setText(getUser().name);
		} else {
			userll.setVisibility(View.GONE);
		}

		// Built once here; both send methods show it right after dismissing.
		toast = Toast.makeText(activity, R.string.sending, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);

		rootLayout = (RelativeLayout) sendMessageView
				.findViewById(R.id.send_halo_root);
		addEmojicon = (ImageView) sendMessageView
				.findViewById(R.id.add_emojicon);
		emojiconContainer = sendMessageView
				.findViewById(R.id.emojicon_container);
		// The emoji popup is anchored to the root layout, and the handler ties it to the edit text
		// and toggle button. The dialog's back-key listener asks this handler whether the popup is
		// open.
		emojiconKeyboard = new EmojiconsPopup(rootLayout, 0,
				sendMessageView.getContext());
		emojiconKeyboardHandler = new EmojiconKeyboardHandler(
				(EmojiconEditText) editText, addEmojicon, emojiconContainer,
				emojiconKeyboard, sendMessageView.getContext());

		ivAddGalleryImage = (ImageView) sendMessageView
				.findViewById(R.id.ivHaloAddGalleryImage);
		ivAddCameraImage = (ImageView) sendMessageView
				.findViewById(R.id.ivHaloAddCameraImage);

		ivAddGalleryImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The file name is brasario_<millis>_<userId>.jpg and is fixed before the
					// picker opens. The copy, the crop and the upload all use this one name, and
					// onSaveInstanceState keeps it if the activity is recreated meanwhile.
					image = "brasario_"
							+ String.valueOf(System.currentTimeMillis()) + "_"
							+ BrasaRio.getInstance().getCurrentUser().getUserId()
							+ ".jpg";

					// Only one image may be picked; onActivityResult reads the first Uri of the
					// "data" list extra under GALLERY.
					Intent intent = new Intent(getActivity(), GHGallery.class);
					intent.putExtra(
							"allow-multiple-image-selection", false);

					getActivity().startActivityForResult(intent, GALLERY);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		ivAddCameraImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {

					// The camera is told to write straight to the Uri for this name, so the CAMERA
					// result needs no copy before cropping.
					image = "brasario_"
							+ String.valueOf(System.currentTimeMillis()) + "_"
							+ BrasaRio.getInstance().getCurrentUser().getUserId()
							+ ".jpg";

					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							GHUtils.getInstance().getSentHaloImageUri(image));
					getActivity()
							.startActivityForResult(takePictureIntent, CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		ivImage = (ImageView) sendMessageView.findViewById(R.id.haloImage);
		rlImage = (RelativeLayout) sendMessageView
				.findViewById(R.id.haloImageContainer);
		// remove image button
		sendMessageView.findViewById(R.id.removeHaloImage)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// With image null, addHaloToDb stores a text halo 'T' and sendMessage
						// skips the upload service.
						image = null;
						ivImage.setImageBitmap(null);
						rlImage.setVisibility(View.GONE);
					}
				});

		// Preview options: memory and disk caching, RGB_565 at two bytes per pixel, and exact
		// scaling to the view.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success, CAMERA and GALLERY both end by cropping the file named by image onto itself,
		// and CROP previews it. A cancelled pick drops the picture; a cancelled crop matches
		// neither branch and leaves image and the preview unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Cropper activity for image taken by camera
			case CAMERA:
				try {
					String imagePath = GHUtils.getInstance()
							.getSentHaloImageUri(image).getPath();

					startCropImage(imagePath, imagePath);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// Cropper activity for image taken by GHGallery
			case GALLERY:
				try {
					// Only the first Uri is used. A null source file skips the copy, but the crop
					// still starts on the target path.
					ArrayList<Uri> paths = data
							.getParcelableArrayListExtra("data");
					File src = GHUtils.getInstance().getFileFromMediaUri(
							getActivity().getContentResolver(),
							paths.get(0), getActivity());
					File dest = new File(GHUtils.getInstance().getSentHaloImageUri(image).getPath());
					if (src != null)
						GHUtils.getInstance().copyFile(dest, src);

					String imagePath = GHUtils.getInstance()
							.getSentHaloImageUri(image).getPath();

					startCropImage(imagePath, imagePath);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// after image cropping
			case CROP:
				showImage();
				break;
			}
		} else if (requestCode == GALLERY || requestCode == CAMERA) {
			image = null;
			ivImage.setImageBitmap(null);
			rlImage.setVisibility(View.GONE);
		}

	}

	/**
	 * Does nothing when image is null. If resolving the path throws IOException, the container
	 * keeps its current visibility.
	 */
	private void showImage() {
		if (image != null) {
			try {
				ImageLoader.getInstance().displayImage(
						"file:///"
								+ GHUtils.getInstance()
										.getSentHaloImageUri(image).getPath(),
						ivImage, options);

				rlImage.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same two keys are read back in onCreate.
		outState.putString("image", image);
		outState.putInt("userCount", userCount);
	}

	/**
	 * Both callers pass the same path twice, so the cropped result overwrites the source. Started
	 * from the fragment, so the result comes back here under CROP.
	 */
	private void startCropImage(String sourcePath, String targetPath) {
		Intent intent = new Intent(getActivity(), CropImage.class);

		// The largest output side comes from the max_image_dimen dimension resource.
		int mMaxDimen = (int) getResources().getDimension(
				R.dimen.max_image_dimen);

		intent.putExtra("image-path", sourcePath);
		intent.putExtra("outputMaxXY", mMaxDimen);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 0);
		intent.putExtra("aspectY", 0);
		intent.putExtra("save-image-path", targetPath);

		startActivityForResult(intent, CROP);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i(TAG, "sendhalofragment onCreateView");
		// getDialog() is non-null when the fragment is shown as a dialog; only then are focus, the
		// resize mode and the key listener set.
		Dialog dialog = getDialog();
		if (dialog != null) {
			editText.requestFocus();
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;
					Log.i(TAG, "onkey:  " + keyCode);
					// Search is always consumed. Back is consumed only while the emoji popup is
					// open, so the first back closes the popup and a second falls through to the
					// dialog's default handling.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						result = true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK
							&& emojiconKeyboardHandler
									.isEmojiconKeyboardDisplayed()) {
						emojiconKeyboardHandler.dismissEmojiconKeyboard();
						result = true;
					}
					return result;
				}
			});
		}

		// Map halos show the members string with userCount appended directly, e.g. 12 gives
		// members text followed by "12".
		if (getType() != SendHaloDialogType.sendhalotouser) {
			count.setText(getResources().getString(R.string.members)
					+ userCount);
			count.setVisibility(View.VISIBLE);
			userll.setVisibility(View.GONE);

		}
		editText.setVisibility(View.VISIBLE);
		send.setVisibility(View.VISIBLE);

		// An empty saved location forces a location update while the user types; the send methods
		// still replace an empty location with "null".
		if (ProfilePreferences.getInstance(activity).GetLocation().equals("")) {
			LocationLibrary.forceLocationUpdate(activity
					.getApplicationContext());
		}

		// Tiles are rebuilt on every view creation, then a picture restored from the bundle is
		// previewed.
		showAttributes(container);
		if(image != null) {
			showImage();
		}
		return sendMessageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching is needed because the same view is returned again by the next onCreateView,
		// and a view can have only one parent.
		ViewGroup p = (ViewGroup) sendMessageView.getParent();
		if (p != null) {
			p.removeView(sendMessageView);
		}
	}

	@Override
	public void onDismiss(DialogInterface arg) {
		super.onDismiss(arg);
		Log.i(TAG, "onDismiss");
	}

	/**
	 * The send is blocked only when validText fails and no picture is attached. After that, the
	 * order matters: content is captured, the dialog dismissed and the text cleared, the halo
	 * saved locally while image is still set, and then the network path chosen.
	 */
	public void sendMessage() {
		isComposing = false;

		EasyTracker.getTracker().sendEvent("ui_action", "button_press",
				"ComposedSent", (long) 0);
		
		GHUtils.getInstance().logFlurryEvent(
				"ui_action",
				new String[] { "button_press" },
				new String[] { "ComposedSent" }, false);

		Editable text = editText.getText();
		if (!GHUtils.getInstance().validText(text.toString())
				&& image == null) {
			Toast.makeText(getActivity(), R.string.messageEmpty,
					Toast.LENGTH_SHORT).show();
			return;
		}

		content = text.toString();
		dismiss();

		Log.v(TAG, "Message = " + content + ", Lat = "
				+ getHaloCenterLatitude() + ", Long = "
				+ getHaloCenterLongitude() + ", Count = " + getUserCount());
		int countTo =  getUserCount();
		String fromAddress = ProfilePreferences.getInstance(activity)
				.GetLocation();
		// An empty location is sent as the literal string "null".
		if (fromAddress.equals(""))
			fromAddress = "null";
		toast.show();
		Context context = activity.getApplicationContext();
		GHUtils.getInstance().networkErrorMessage(context);
		editText.getEditableText().clear();

		// Must run before image is cleared so the local halo is typed 'P'. The returned cId is
		// passed to the network calls below.
		int cId = addHaloToDb();
		

		if (getSendToRandom()) {
			// The allowance is cast to int and then deducted in full. Both userCount and this
			// allowance are passed on.
			int actualUsersToSend = (int) ProfilePreferences.getInstance(
					getActivity()).allowedNumberOfUsers(true);
			ProfilePreferences.getInstance(getActivity())
					.deductFromAllowedNumber(actualUsersToSend, true);
			// This path clears image before the request. SendHaloToRandom takes no image or
			// attributes argument and ends its key list with quota_p.
			image = null;

			Resources res = getResources();

			String url = res.getString(R.string.sendHaloToRandom_u);
			String[] keyNames = { res.getString(R.string.message_p),
					res.getString(R.string.address_p),
					res.getString(R.string.count_p),
					res.getString(R.string.latitude_p),
					res.getString(R.string.longitude_p),
					res.getString(R.string.radius_p),
					res.getString(R.string.quota_p) };

			BrasaRio.getInstance().SendHaloToRandom(content, getUserCount(),
					actualUsersToSend, fromAddress, getHaloCenterLatitude(),
					getHaloCenterLongitude(), getHaloRadius() * 1000, cId, -1,
					keyNames, url, getActivity());
		} else {
			// The full member count is deducted from the allowance before the request.
			ProfilePreferences.getInstance(getActivity())
					.deductFromAllowedNumber(countTo, true);

			Resources res = getResources();
			String[] keyNames = { res.getString(R.string.message_p),
					res.getString(R.string.address_p),
					res.getString(R.string.count_p),
					res.getString(R.string.latitude_p),
					res.getString(R.string.longitude_p),
					res.getString(R.string.radius_p),
					res.getString(R.string.attributes) };
			// Both branches below share these key names; the seventh is attributes, where the
			// random path uses quota.
			String url = res.getString(R.string.sendHalo_u);
		
			// The file name and address are copied to finals, and image is cleared before binding.
			// The callback reads content and the getters at connection time, not at this point.
			if(image != null) {
				final String address = fromAddress;
				final String imageToSend = image;
				image = null;
				ServiceConnection mConnection = new ServiceConnection() {

					// Called when the connection with the service is
					// established
					public void onServiceConnected(ComponentName className,
							IBinder service) {
						// Cast the IBinder to the service's local binder to
						// access the service directly.
						UploadService.LocalBinder binder = (UploadService.LocalBinder) service;

						// Type 'P' matches what addHaloToDb stored for a halo with a picture.
						binder.getService()
								.uploadHaloImage(
										content,
										getUserCount(),
										address,
										getHaloCenterLatitude(),
										getHaloCenterLongitude(),
										getHaloRadius() * 1000,
										cId,
										-1,
										getAttributesString(),
										'P',
										imageToSend, keyNames, url);
					}

					// Called when the connection with the service
					// disconnects unexpectedly
					public void onServiceDisconnected(ComponentName className) {
					}
				};

				Intent intent = new Intent(getActivity(),
						UploadService.class);
				// BIND_AUTO_CREATE starts the service if needed, and the upload begins only in
				// onServiceConnected.
				getActivity().bindService(intent, mConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// Text-only halos go straight to the network helper with the application context.
				BrasaRio.getInstance().SendHalo(content, getUserCount(),
						fromAddress, getHaloCenterLatitude(),
						getHaloCenterLongitude(), getHaloRadius() * 1000, cId,
						-1, getAttributesString(), keyNames, url,
						getActivity().getApplicationContext());
			}
		}

	}

	/**
	 * Builds the outgoing halo from the current user's contact row, which must exist because me is
	 * dereferenced. It marks the halo read, outgoing and unsent, saves it through SaveHaloToTable,
	 * and posts it on the EventBus as a one-item NewHalo list. It returns the halo's cId
	 * afterwards.
	 */
	public int addHaloToDb() {
		Date date = Calendar.getInstance().getTime();
		Halo halo = new Halo();
		// Add contact to halo
		Contact me = DatabaseManager
				.getInstance(getActivity())
				.getContactWithId(
						BrasaRio.getInstance().getCurrentUser().getUserId());
		halo.getContact().setUserId(me.getUserId());
		halo.getContact().setName(me.getName());
		halo.getContact().setImageHash(me.getImageHash());
		halo.getContact().setGender(me.getGender());
		halo.getContact().setShowImage(true);
		// Halo attributes
		halo.setRead(true);
		halo.setContent(content);
		// The raw stored location is kept here, so it may be "" while the request gets "null".
		halo.setFromAddress(ProfilePreferences.getInstance(activity)
				.GetLocation());
		halo.setCreatedAt(date);
		halo.setUpdatedAt(date);
		// 'P' plus the file name when a picture is attached, otherwise 'T'.
		if(image != null) {
			halo.setHaloType('P');
			halo.setHaloImage(image);
		} else { 
			halo.setHaloType('T');
		}
		halo.setUnreadResponsesCount(0);
		halo.HaloDirection = false; // out
		halo.setSent(false);
		
		// filterHalo is logged once whenever the list is non-null, even if it is empty. Names with
		// no database row are skipped.
		if (attributesList != null) {
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"filterHalo", (long) 0);
			for (int i = 0; i < attributesList.size(); i++) {
				// Add attribute to halo
				Attributes a = DatabaseManager.getInstance(getActivity())
						.getAttributeFromAttribute(attributesList.get(i));
				if (a != null) {
					halo.addAttributeToList(a);
				}
			}
		}

		GHUtils.getInstance().SaveHaloToTable(halo, getActivity());
		NewHalo newHalo = new NewHalo();
		newHalo.haloList = new ArrayList<Halo>();
		newHalo.haloList.add(halo);
		EventBus.getDefault().post(newHalo);
		return halo.getCId();

	}

	/**
	 * Shared by the send button and the Enter key.
	 */
	public void actionOnSend() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press",
				"click Send", (long) 0);
		if (getType() == SendHaloDialogType.sendhalotouser) {
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"directmessagesend", (long) 0);
			sendHaloToUser();
		} else {
			sendMessage();
		}
	}

	/**
	 * Same validation and step order as sendMessage, but no allowance is deducted. The request
	 * carries only the text, address and user id; the picture, if any, is recorded only in the
	 * local halo.
	 */
	public void sendHaloToUser() {
		isComposing = false;

		EasyTracker.getTracker().sendEvent("ui_action", "button_press",
				"ComposedSent", (long) 0);
		
		GHUtils.getInstance().logFlurryEvent(
                "ui_action",
                new String[] { "button_press" },
                new String[] { "ComposedSent" }, false);

		Editable text = editText.getText();
		if (!GHUtils.getInstance().validText(text.toString())
				&& image == null) {
			Toast.makeText(getActivity(), R.string.messageEmpty,
					Toast.LENGTH_SHORT).show();
			return;
		}

		content = text.toString();
		dismiss();
		ContactTable user = getUser();
		String fromAddress = ProfilePreferences.getInstance(activity)
				.GetLocation();
		// An empty location is sent as "null", as in sendMessage.
		if (fromAddress.equals(""))
			fromAddress = "null";
		toast.show();
		Context context = activity.getApplicationContext();
		GHUtils.getInstance().networkErrorMessage(context);
		editText.getEditableText().clear();

		int cId = addHaloToDb();
		// As in sendMessage, a later send in this instance does not reuse the picture.
		image = null;
		
		Resources res = getResources();
		String url = res.getString(R.string.sendHaloToUser_u);
		String[] keynames = { res.getString(R.string.message_p),
				res.getString(R.string.address_p),
				res.getString(R.string.userid_p) };

		BrasaRio.getInstance().SendHaloToUserId(content, fromAddress,
				user.userId, cId, -1, keynames, url, user.name,
				getActivity());
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUserTextList(String userTextList) {
		this.userTextList = userTextList;
	}

	public void setZoomlevel(int zoomlevel) {
		this.zoomlevel = zoomlevel;
	}

	/**
	 * Clears and rebuilds the tiles. Each tile takes the attribute id as its view id so its close
	 * button can find it, and shows the translation when it is non-empty. Names with no database
	 * row are collected and removed after the loop, because removing while iterating the list
	 * would throw ConcurrentModificationException.
	 */
	public void showAttributes(final ViewGroup container) {
		interestsll.removeAllViews();
		List<String> changedListItems = new ArrayList<String>();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		if(attributesList!=null){	
			for (final String attribute : attributesList) {
				// The container is only used for layout params, since attachToRoot is false; the
				// tile is added to interestsll.
				View view = inflater.inflate(R.layout.attribute_tile, container, false);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 15dp left margin, converted to pixels for this screen.
				params.setMargins(GHUtils.getInstance().convertDpToPixel(15,
						getActivity()), 0, 0, 0);
				view.setLayoutParams(params);
				TextView text = (TextView) view.findViewById(R.id.text);
				final Attributes a = DatabaseManager.getInstance(getActivity())
						.getAttributeFromAttribute(attribute);
	
				if (a != null) {
					view.setId(a.attributeid);
					if (a.translation != null && !a.translation.equals("")) {
						text.setText("#" + a.translation);
					} else {
						text.setText("#" + attribute);
					}
	
					ImageView image = (ImageView) view.findViewById(R.id.close);
					image.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							// The name leaves the list first; the view is removed and the event
							// posted only if a child with that id is found.
							attributesList.remove(attributesList.indexOf(attribute));
							View v = interestsll.findViewById(a.attributeid);
							if (v != null) {
								interestsll.removeView(v);
								EventBus.getDefault().post(new HaloAttributeRemovedEvent(attribute));
							}
						}
					});
					interestsll.addView(view);
				}else
					changedListItems.add(attribute);
			}
			
			for(String str:changedListItems){
				attributesList.remove(str);
			}
		}
	}
}
