/*
 * Shows the comments on one photo and lets the user post and delete them, inside a container
 * fragment. onCreateView reads the photo and owner ids from the arguments, builds the adapter,
 * wires the listeners and posts the first page request. Pages are handled when a
 * NewPhotoCommentsEvent for this photo arrives. Each page appends rows and re-arms loadHistory, so
 * scrolling to the bottom fetches the next page. A sent comment is added at once, then gets its id
 * and time from the reply or is removed on error. Deletion goes through a popup activity, after
 * which the bus events lower the gallery count and remove the row.
 */
package com.brasario.main.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.CommentDeletedEvent;
import com.brasario.main.event.DeleteCommentPopupOk;
import com.brasario.main.event.NewPhotoCommentsEvent;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.EmojiconKeyboardHandler;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentsView extends BaseContainerFragment {
	int userIdPhotoOwner;
	EditText etComment;
	ImageView ivSendComment;
	ListView lvComments;
	CommentsArrayAdapter adapter;
	/**
	 * Gate for paging. It is cleared before each request and set again only when a full page
	 * arrives or a request for this photo fails, so scrolling never starts a second request while
	 * one is pending.
	 */
	boolean loadHistory;
	int rootViewId;
	View parentView;
	public static final String PHOTO_ID = "photoId";
	public static final String USER_ID_PHOTO_OWNER = "user-id-photo-owner";
	
	int photoId;
	/**
	 * Number of comments from blocked users dropped so far. It is added to the request offset so
	 * the offset matches how many server comments have been consumed, not just how many rows are
	 * shown.
	 */
	int skippedComments;
	ProgressBar historySpinner;
	
	/**
	 * Page size. A reply shorter than this is taken as the end of the history, and no further
	 * pages are requested.
	 */
	private static final int PAGINATION_LIMIT = 15;
	EmojiconKeyboardHandler emojiconKeyboardHandler;
	private EmojiconsPopup emojiconKeyboard ;
	private View emojiconContainer;
	private ImageView addEmojicon;
	private RelativeLayout rootLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here must be paired with the unregister in onDestroy, because EventBus keeps
        // a reference to each registered subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.user_comments_layout, container, false);

		// Without a photo id, the fragment returns no view and leaves the adapter, listeners and
		// emoji keyboard unset.
		if (getArguments() != null && getArguments().containsKey(PHOTO_ID)) {
			photoId = getArguments().getInt(PHOTO_ID);
			userIdPhotoOwner = getArguments().getInt(USER_ID_PHOTO_OWNER);
			// Passed to profile fragments opened from a row, so they replace content inside this
			// same root.
			rootViewId = R.id.user_comments_root;
			etComment = (EditText) parentView.findViewById(R.id.etComment);
			ivSendComment = (ImageView) parentView.findViewById(R.id.ivSendComment);
			lvComments = (ListView) parentView.findViewById(R.id.lvUserComments);
			historySpinner = (ProgressBar) parentView.findViewById(R.id.historySpinner);
			adapter = new CommentsArrayAdapter(getActivity(), new ArrayList<UserCommentsView.Comment>());
			lvComments.setAdapter(adapter);
			addActionListeners();
			rootLayout = (RelativeLayout) parentView.findViewById(R.id.user_comments_root);
	        addEmojicon = (ImageView) parentView.findViewById(R.id.ivAddEmojicon);
	        emojiconContainer = parentView.findViewById(R.id.emojicon_container);
	        
	        emojiconKeyboard = new EmojiconsPopup(rootLayout, 0, getActivity());
	        // The cast requires the layout's etComment to be an EmojiconEditText. The handler
	        // switches that field between the soft keyboard and the emoji popup anchored to
	        // rootLayout.
	        emojiconKeyboardHandler = new EmojiconKeyboardHandler((EmojiconEditText) etComment, addEmojicon, emojiconContainer, emojiconKeyboard, getActivity());
		} else {
			parentView = null;
		}
		return parentView;
	}

	private void addActionListeners() {
		parentView.findViewById(R.id.tabicon).setOnClickListener(new View.OnClickListener() {
       		@Override
   			public void onClick(View arg0) {
       			getActivity().onBackPressed();
       		}
       	});
       	
		ivSendComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Sending goes ahead only for non-blank text and when networkErrorMessage reports
				// false.
				if (validate(etComment.getText().toString()) && !GHUtils.getInstance().networkErrorMessage(getActivity())) {
					// The new comment starts with commentId -1, so its row shows no delete icon
					// until the server id arrives. Name and picture come from the current user's
					// saved profile.
					final Comment newComment = new Comment(etComment.getText().toString());
					adapter.add(newComment);
					// The reply callback fills in the id and time of this comment object, so rows
					// added or removed before it in the meantime do not matter.
					adapter.notifyDataSetChanged();
					BrasaRio.getInstance().sendPhotoComment(photoId, etComment.getText().toString(),
							new BrasaRio.OnCommentCallback() {
								@Override
								public void done(JSONObject response, BrasaRioException e) {
									if (e == null) {
										Comment comment = newComment;
										try {
											comment.commentId = response.getInt("commentid");
											comment.timestamp = new Date();
											adapter.notifyDataSetChanged();
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									} else {
										// The failed row is found by reference rather than equals,
										// because equals compares commentId and every unsent
										// comment shares -1.
										for (int i = 0; i < adapter.getCount(); i++) {
											if (adapter.getItem(i) == newComment) {
												adapter.comments.remove(i);
												break;
											}
										}
										adapter.notifyDataSetChanged();
										if (getActivity() != null) {
											((ImageGallery) getActivity()).decrementCommentCount();
										}
									}
								}
							});
					((ImageGallery) getActivity()).incrementCommentCount();
					etComment.setText("");
				}
			}

			private boolean validate(String text) {
				if (text == null || text.trim().equals(""))
					return false;
				return true;
			}
		});
		lvComments.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// Fires when the last row becomes visible and paging is allowed. For example,
					// with 15 rows, first visible 8 and 7 visible, 8 + 7 = 15 matches the total.
					if ((totalItemCount == firstVisibleItem + visibleItemCount) && loadHistory) {
						loadHistory = false;
						handler.post(getCommentsPage);
					}
				}
			}
		});
		// Cleared before the first request so scroll callbacks during the initial load cannot post
		// a duplicate request.
		loadHistory = false;
		handler.post(getCommentsPage);
	}

	Runnable getCommentsPage = new Runnable() {
		@Override
		public void run() {
			showHistorySpinner();
			// The offset is the current row count plus comments skipped as blocked, and includes
			// rows sent from here. For example, with 15 rows loaded, the next request asks for 15
			// starting at 15.
			BrasaRio.getInstance().getPhotoComments(photoId, adapter.getCount() + skippedComments, PAGINATION_LIMIT);
		}
	};
	/**
	 * Bound to the looper of the thread that constructs the fragment. A posted getCommentsPage
	 * runs after the current scroll callback returns.
	 */
	private Handler handler = new Handler();

	/**
	 * Keeps its own reference to the same list given to the superclass, so direct edits to
	 * comments show up through getCount and getItem. Every edit must be followed by
	 * notifyDataSetChanged.
	 */
	class CommentsArrayAdapter extends ArrayAdapter<Comment> {
		private ArrayList<Comment> comments;
		private LayoutInflater inflater;

		/**
		 * Appends to the shared list without notifying; callers call notifyDataSetChanged
		 * themselves after a batch.
		 */
		public void add(Comment comment) {
			comments.add(comment);
		};

		public CommentsArrayAdapter(Context context, ArrayList<UserCommentsView.Comment> list) {
			super(context, R.layout.user_comments, list);
			this.comments = list;
			// Uses the fragment's activity, so the adapter can only be built while the fragment is
			// attached.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			// Only a new row is inflated and gets a ViewHolder; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.user_comments, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.thumbnail = (ImageView) rowView.findViewById(R.id.comments_thumbnail);
				viewHolder.tvNameInitial = (TextView) rowView.findViewById(R.id.comments_name_init);
				viewHolder.rlNameInitial = (RelativeLayout) rowView.findViewById(R.id.comments_name_initrl);
				viewHolder.name = (TextView) rowView.findViewById(R.id.tv_name);
				viewHolder.comment = (TextView) rowView.findViewById(R.id.tv_comment);
				viewHolder.timestamp = (TextView) rowView.findViewById(R.id.tv_timestamp);
				viewHolder.ivDeleteComment = (ImageView) rowView.findViewById(R.id.iv_delete_comment);
				rowView.setTag(viewHolder);
			} else {
				rowView = convertView;
			}

			final ViewHolder holder = (ViewHolder) rowView.getTag();

			final Comment comment = comments.get(position);

			if (comment.userName != null && !comment.userName.equals("")) {
				// The upper-cased first letter of the name serves as a fallback avatar until the
				// profile picture loads.
				char fi = comment.userName.toUpperCase(Locale.getDefault()).charAt(0);
				holder.tvNameInitial.setText("" + fi);
			}

			// The background colour comes from the last digit of the user id; for example, userid
			// 1234 picks colorRes[4]. colorRes needs at least ten entries.
			int index = comment.userid % 10;
			holder.rlNameInitial.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			// The fallback is made visible on every bind and hidden only when this row's picture
			// finishes loading, so a recycled row starts with the initial showing.
			holder.rlNameInitial.setVisibility(View.VISIBLE);

			String uri = GHUtils.getInstance().getImage(comment.imageHash, "/brasario/profilepic/", "thumbnails");
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, holder.thumbnail, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.rlNameInitial.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
			
			holder.name.setText(comment.userName);
			holder.comment.setText(comment.comment);
			if (comment.timestamp != null) {
				holder.timestamp.setVisibility(View.VISIBLE);
				setTimestamp(holder.timestamp, comment.timestamp);
			}
			int currentUserId = BrasaRio.getInstance().getCurrentUser().getUserId();
			// The delete icon appears only for comments that have a server id, and only when the
			// current user owns the photo or wrote the comment.
			if (comment.commentId != -1 && (userIdPhotoOwner == currentUserId || comment.userid == currentUserId)) {
				holder.ivDeleteComment.setVisibility(View.VISIBLE);
			} else {
				holder.ivDeleteComment.setVisibility(View.GONE);
			}
			holder.ivDeleteComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (comment.commentId != -1) {
						Intent popup = new Intent(getActivity(), PopUp.class);
						popup.putExtra("PopUpType", PopUp.PopUpType.delete_comment);
						popup.putExtra("commentId", comment.commentId);
						popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Nothing is removed here. The popup's confirmation comes back later as
						// DeleteCommentPopupOk and CommentDeletedEvent.
						startActivity(popup);
					}
					
				}
			});
			// Tapping another user's avatar opens their profile in the same container. For the
			// user's own rows the listener is cleared, because a recycled row may still carry one
			// from another user.
			if (comment.userid != BrasaRio.getInstance().getCurrentUser().getUserId()) {
				holder.thumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putInt("userid", comment.userid);
						b.putInt("rootViewId", rootViewId);
						Fragment profileView = Fragment.instantiate(getActivity(),
								ProfileView.class.getName(), b);
						replaceFragment(profileView, true, rootViewId);
					}
				});
			} else {
				holder.thumbnail.setOnClickListener(null);
			}
			return rowView;
		}

		void remove(int commentid) {
			// Comments are equal by id, so a placeholder with the same id finds the stored one
			Comment c = new Comment(commentid, "", null, -1, null, null);
			if (comments.contains(c)) {
				comments.remove(c);
			}
		}

		class ViewHolder {
			ImageView thumbnail;
			TextView tvNameInitial;
			View rlNameInitial;
			TextView name;
			TextView comment;
			TextView timestamp;
			ImageView ivDeleteComment;
		}
	}

	private void showHistorySpinner() {
		if (historySpinner == null) {
			historySpinner = (ProgressBar) parentView.findViewById(R.id.historySpinner);
		}
		// Spins the progress bar about its centre once every 700 ms, repeating until
		// hideHistorySpinner clears the animation.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		LinearInterpolator lin = new LinearInterpolator();
		anim.setInterpolator(lin);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);
		historySpinner.setAnimation(anim);
		historySpinner.setVisibility(View.VISIBLE);
	}

	private void hideHistorySpinner() {
		if (historySpinner != null) {
			historySpinner.setVisibility(View.GONE);
			historySpinner.setAnimation(null);
		}
	}

	/**
	 * Handles only events for this photo. On success, comments from users who are not blocked are
	 * appended. For example, a page of 15 with 2 blocked entries adds 13 rows and raises
	 * skippedComments to 2, so the next offset is 13 + 2 = 15. A failed request re-enables paging
	 * so the next scroll retries.
	 */
	public void onEventMainThread(NewPhotoCommentsEvent e) {
		if (e.isSuccess() && e.getPhotoId() == photoId) {
			JSONArray commentsJ = e.getComments();
			for (int i = 0; i < commentsJ.length(); i++) {
				try {
					JSONObject commentJ = commentsJ.getJSONObject(i);
					if(!GHUtils.getInstance().isUserBlocked(commentJ.getInt("userid"), getActivity())){
						Comment c = new Comment(commentJ.getInt("user_photo_comment_id"), commentJ.getString("comments"),
								DateHelper.parseISO8601(commentJ.getString("updatedat")), commentJ.getInt("userid"),
								commentJ.getString("firstname") + " " + commentJ.getString("lastname"),
								commentJ.getString("imagehash"));
						adapter.add(c);
					} else {
						skippedComments++;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			adapter.notifyDataSetChanged();
			// A full page means more may exist. A shorter page leaves loadHistory false, which
			// ends paging.
			if (commentsJ.length() == PAGINATION_LIMIT) {
				loadHistory = true;
			}
		} else if (e.getPhotoId() == photoId) {
			loadHistory = true;
		}
		hideHistorySpinner();
	}
	
	public void onEventMainThread(CommentDeletedEvent e){
		// Runs after the server confirms the deletion. The gallery count was already lowered when
		// the popup was confirmed.
		adapter.remove(e.getCommentid());
		adapter.notifyDataSetChanged();
	}

	private void setTimestamp(TextView tv, Date date) {
		long createTs = date.getTime();
		long currentTs = Calendar.getInstance().getTimeInMillis();

		// Formats the time relative to now at minute granularity, so a comment from three minutes
		// ago reads like "3 minutes ago" in the device language.
		CharSequence timeDiff = DateUtils.getRelativeTimeSpanString(createTs, currentTs, DateUtils.MINUTE_IN_MILLIS);
		tv.setText(timeDiff);
	}

	/**
	 * A comment row. Equality depends only on commentId, so two unsent comments (both -1) compare
	 * equal.
	 */
	class Comment {
		String comment;
		Date timestamp;
		int userid;
		String userName;
		String imageHash;
		/**
		 * -1 marks a comment the server has not yet confirmed; delete controls are hidden for it.
		 */
		int commentId = -1;

		/**
		 * Builds a local comment from the current user's saved profile. The activity must be
		 * attached when this runs.
		 */
		public Comment(String comment) {
			this.comment = comment;
			timestamp = new Date();
			UserProfile profile = ProfilePreferences.getInstance(getActivity()).GetUserProfile();
			userid = BrasaRio.getInstance().getCurrentUser().getUserId();
			userName = profile.getFirstName() + " " + profile.getLastName();
			imageHash = profile.getImageHash();
		}

		public Comment(int commentId, String comment, Date timestamp, int userid, String userName, String imageHash) {
			this.commentId = commentId;
			this.comment = comment;
			this.timestamp = timestamp;
			this.userid = userid;
			this.userName = userName;
			this.imageHash = imageHash;
		}

		@Override
        public boolean equals(Object o) {
			if(o instanceof Comment){
				return commentId == ((Comment)o).commentId;
			}
			return false;
        }

	}
	
	/**
	 * Returns true when the press was used to close the emoji keyboard, telling the caller to skip
	 * its normal back handling.
	 */
	public boolean backPresss(){
		if(emojiconKeyboardHandler.isEmojiconKeyboardDisplayed()){
			emojiconKeyboardHandler.dismissEmojiconKeyboard();
			return true;
		}
		return false;
	}
	
	public void onEventMainThread(DeleteCommentPopupOk e){
        // Lowers the gallery count only when the confirmed comment is in this list. The row itself
        // is removed later, when CommentDeletedEvent arrives.
        if(adapter != null && adapter.comments.contains(new Comment(e.getCommentId(), "", null, -1, null, null))){
      	   ((ImageGallery)getActivity()).decrementCommentCount();
        }
	}
	
}
