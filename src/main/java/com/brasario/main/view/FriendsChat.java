/*
 * Shows the user's chat conversations as a paged list read from the local database, and asks the
 * server for more once the local rows run out. A loader runs a query for conversation ids,
 * filtered by contact name while a search is active. A background task turns those ids into
 * Conversation objects and appends them to the shared conversations list that the adapter draws.
 * Events on the main thread move, insert or drop entries in that same list. A long press switches
 * the header into a multi-select delete mode.
 */
package com.brasario.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Conversation;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.AddFriendIM;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ChatUnreadCounterUpdated;
import com.brasario.main.event.ConversationList;
import com.brasario.main.event.ConversationUpdated;
import com.brasario.main.event.ConversationUpdatedIds;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestReceived;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.event.NewConversation;
import com.brasario.main.event.NewMessage;
import com.brasario.main.event.UnblockUser;
import com.brasario.main.event.Unfriend;
import com.brasario.main.event.UnreadCounterUpdated;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.Friends;
import com.brasario.main.model.MessageTable;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment hosting the chat list. It registers with the EventBus in onCreate and unregisters in
 * onDestroy, so its onEventMainThread handlers receive events for the whole fragment lifetime,
 * including while its view is not shown.
 */
public class FriendsChat extends BaseContainerFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "FriendsChat";

    /**
     * The loader most recently built by onCreateLoader. Loader id 1 is reused for every page and
     * every search, so there is at most one query at a time.
     */
    private SQLiteCursorLoader mCursorLoader;
    private SQLiteOpenHelper mDbHelper;
    private LoaderManager mLoadermanager;
    private ImageView closesearch;
    private RelativeLayout unreadCountParent;
    private TextView unreadCount;
    private RelativeLayout chatUnreadCountParent;
    private TextView chatUnreadCount;
    private String searchText;
    private RelativeLayout searchbar;
    private EditText typetosearch;
    private ListView friendList;
    /**
     * Main-thread handler. loadNextPage posts getConversationPage to it, so the server request
     * starts after the current scroll callback has returned.
     */
    private Handler mHandler = new Handler();
    private ImageView searchIcon;

    Typeface raleWay;
    ImageView newConversation;
    View parent;
    View container;
    TextView title;
    ImageView tabIcon;
    /**
     * Set when a server page has been requested. Cleared only by the ConversationList event, so
     * repeated scrolling to the end sends no duplicate requests while one is pending.
     */
    boolean isRequested = false;
    /**
     * True while a page is being loaded, locally or from the server. loadNextPage does nothing
     * while it is set; onPostExecute and the ConversationList event clear it.
     */
    boolean liadHistory = false;
    ProgressBar historySpinner;

    /**
     * The background task converting the current cursor into conversations. It is cancelled
     * whenever a newer load starts, so stale rows are not appended.
     */
    AsyncTask<Void, Void, Void> task;
    Context context;
    ConversationArrayAdapter lvAdapter;
    /**
     * The cursor handed from onLoadFinished to the background task. It is closed and nulled in
     * onPostExecute, or closed early when a newer cursor replaces it.
     */
    Cursor cursorTemp;
    /**
     * True while in multi-select delete mode. Row clicks then toggle selection instead of opening
     * a chat, and getView paints selected rows.
     */
    boolean deleteSelected;
    /**
     * Conversation ids chosen for deletion. It holds ids rather than list positions, so a
     * selection stays correct when events reorder the list.
     */
    ArrayList<Integer> toDelete = new ArrayList<Integer>();
    RelativeLayout countParent;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView("/Conversations");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Runs when the local rows are exhausted. If server history is already marked as fully loaded
     * it only hides the spinner; otherwise it asks for the next server page exactly once until the
     * ConversationList reply arrives.
     */
    private Runnable getConversationPage = new Runnable() {

        @Override
        public void run() {
            if (!isRequested) {

                // A stored flag that says the server has no more conversation history to send.
                boolean conversationLoaded = ProfilePreferences.getInstance(
                        context).getConversationLoaded();
                if (conversationLoaded) {
                    hideHistorySpinner();
                } else {
                    isRequested = true;
                    GHUtils.getInstance().getConversationPage(context);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v(TAG, "OnCreate");
        // The application context is kept rather than the activity, and it is used for database,
        // preference and resource access throughout, including from the background task.
        context = getActivity().getApplicationContext();
        parent = inflater.inflate(R.layout.friends_chat, container, false);
        parent.setSaveEnabled(true);
        title = (TextView) parent.findViewById(R.id.title);
        raleWay = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Raleway-Regular.ttf");
        title.setTypeface(raleWay, Typeface.BOLD);
        title.setText(R.string.chats);

        tabIcon = (ImageView) parent.findViewById(R.id.tabicon);
        tabIcon.setImageResource(R.drawable.chats);
        friendList = (ListView) parent.findViewById(R.id.friend_list);

        newConversation = (ImageView) parent.findViewById(R.id.compose);
        newConversation.setVisibility(View.VISIBLE);

        // The database helper and loader manager must be set before loadCompleteConversations,
        // because onCreateLoader builds its SQLiteCursorLoader from mDbHelper.
        mDbHelper = DatabaseManager.getInstance(context).getHelper();
        mLoadermanager = getLoaderManager();
        // At this point lvAdapter is still null, so loadCompleteConversations clears the list
        // without notifying; the adapter created below then wraps the already-cleared list.
        loadCompleteConversations();
        friendList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView viewVal,
                    int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The check skips an empty list: with totalItemCount 0 the comparison 0 >= -1
                // would always be true and would fire a load before anything is shown.
                if (totalItemCount != 0) {
                    // Triggers when the last or second-to-last row is on screen. For example, with
                    // first visible 12 and 8 visible of 21 rows, 12 + 8 = 20 >= 20, so the next
                    // page loads.
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
                    if (loadMore) {
                        // onScroll fires many times per gesture; loadNextPage ignores calls while
                        // liadHistory is set, so only one page load runs at a time.
                        loadNextPage();
                    }
                }
            }
        });
        newConversation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "newConversationChatScreen", 0L);
                showMyFriendsList();
            }
        });

        searchIcon = (ImageView) parent.findViewById(R.id.searchicon);
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "searchChats", 0L);
                showEditTextForSearch();

            }
        });

        closesearch = (ImageView) parent.findViewById(R.id.closesearch);
        closesearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "removeSearchChats", 0L);
                // The close icon works in two steps. The first tap clears the typed text, which
                // reloads the unfiltered list through the text watcher. A tap on an empty field
                // closes the search bar.
                if (typetosearch.getText().length() > 0) {
                    // search was in progress so clear its data
                    typetosearch.setText("");
                } else {
                    hideEditTextForSearch();
                }
            }
        });
        searchbar = (RelativeLayout) parent.findViewById(R.id.searchbar);
        typetosearch = (EditText) parent.findViewById(R.id.searchtext);
        configureSearchBar();

        // The adapter wraps the same conversations list object. Every change made to conversations
        // elsewhere becomes visible only after notifyDataSetChanged.
        lvAdapter = new ConversationArrayAdapter(context, conversations);
        friendList.setAdapter(lvAdapter);

        friendList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position1, long id) {
                // Get the person for this row
                int position;
                position = position1;
                // The click position indexes conversations directly, which holds because the list
                // view has no header rows added here.
                Conversation conversation = conversations.get(position);
                if (deleteSelected) {
                    actionOnItemClickForDeletion(conversation, view);
                } else {
                    actionOnFriendClick(conversation);
                }

            }
        });
        friendList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position1, long arg3) {
                        int position;
                        position = position1;
                        boolean shouldConsume;
                        // Already in delete mode: returning false leaves the long press unhandled
                        // here.
                        if (deleteSelected) {
                            shouldConsume = false;
                        } else {
                            // Enters delete mode first, so the header switches to delete and
                            // cancel, and then marks the pressed row, making it the first selected
                            // item.
                            selectConversationsForDelete();
                            Conversation conversation = conversations
                                    .get(position);
                            actionOnItemClickForDeletion(conversation, view);
                            shouldConsume = true;
                        }
                        return shouldConsume;
                    }
                });
        return parent;
    }

    /**
     * Opens the friend list fragment in place of this one inside the R.id.rl_friend_list
     * container, adding it to the back stack.
     */
    public void showMyFriendsList() {
        Bundle bundle = new Bundle();
        bundle.putInt("rootViewId", R.id.rl_friend_list);
        Fragment friendList = MyFriendList.instantiate(context,
                MyFriendList.class.getName(), bundle);
        replaceFragment(friendList, true, R.id.rl_friend_list);
    }

    /**
     * Toggles one conversation in or out of toDelete and repaints that row directly through its
     * ViewHolder. This avoids a full adapter refresh; getView draws the same state when rows are
     * recycled.
     */
    public void actionOnItemClickForDeletion(Conversation conversation, View row) {
        int item = conversation.getConversation().conversationid;
        if (toDelete.contains(item)) {
            // Integer.valueOf forces the remove(Object) overload. A plain int would call
            // remove(int index) and drop whichever id sits at that position.
            toDelete.remove(Integer.valueOf(item));
            ConversationArrayAdapter.ViewHolder vh = (ConversationArrayAdapter.ViewHolder) row.getTag();
            vh.selected.setVisibility(View.INVISIBLE);
            // When deselecting, the photo comes back only if one was loaded; otherwise the
            // coloured initials badge is shown instead.
            if (vh.image.getDrawable() != null) {
                vh.image.setVisibility(View.VISIBLE);
            } else {
                vh.initRl.setVisibility(View.VISIBLE);
            }

            GHUtils.getInstance().setViewBackgroundWithoutResettingPadding(
                    vh.viewRl, R.color.white);
            row.setBackgroundResource(R.color.white);
        } else {
            toDelete.add(Integer.valueOf(item));
            ConversationArrayAdapter.ViewHolder vh = (ConversationArrayAdapter.ViewHolder) row.getTag();
            vh.selected.setVisibility(View.VISIBLE);
            vh.image.setVisibility(View.INVISIBLE);
            vh.initRl.setVisibility(View.INVISIBLE);
            GHUtils.getInstance().setViewBackgroundWithoutResettingPadding(
                    vh.viewRl, R.color.deleteselected);
            row.setBackgroundResource(R.color.deleteselected);
        }
        showSelectedNumber();
    }

    /**
     * Builds a title-only confirmation dialog. OK dismisses it and deletes the selected
     * conversations; Cancel only dismisses it, so delete mode and the selection stay active.
     */
    public void showConfirmationDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirmation_dialog);
        TextView ok = (TextView) dialog.findViewById(R.id.ok);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView desc = (TextView) dialog.findViewById(R.id.description);
        title.setText(R.string.deleteconversations);
        title.setTypeface(raleWay, Typeface.BOLD);
        desc.setVisibility(View.GONE);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "deleteConversationDialogOk", 0L);
                dialog.dismiss();
                deleteConversations();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "deleteConversationDialogCancel", 0L);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showSelectedNumber() {
        // For example, three selected rows give the title "3 selected".
        title.setText(toDelete.size() + " selected");
    }

    /**
     * Repurposes the header for delete mode: the search icon becomes a delete button that opens
     * the confirmation, and the tab icon becomes a cancel button that leaves delete mode. The
     * compose button is hidden.
     */
    public void selectConversationsForDelete() {
        deleteSelected = true;
        searchIcon.setImageResource(R.drawable.delete);
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "deleteConversationDialog", 0L);
                showConfirmationDialog();
            }
        });

        tabIcon.setImageResource(R.drawable.btn_cancel_selector);
        tabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDeletionProcess();
            }
        });
        title.setTextColor(Color.BLACK);
        newConversation.setVisibility(View.INVISIBLE);

    }

    /**
     * Deletes the selected ids from the database first, then drops them from the in-memory list.
     * remove uses equals, so an entry leaves the list only if the Conversation fetched by id
     * compares equal to the one displayed.
     */
    public void deleteConversations() {
        DatabaseManager.getInstance(context).deleteConversation(toDelete);
        for (int conversationid : toDelete) {
            Conversation conversation = DatabaseManager.getInstance(context)
                    .getConversationFromId(conversationid);
            conversations.remove(conversation);
        }
        // closeDeletionProcess clears the selection and calls notifyDataSetChanged, which also
        // redraws the rows removed above.
        closeDeletionProcess();
    }

    /**
     * Leaves delete mode: it restores the search icon and its search action, the chats tab icon,
     * the title text and colour, and the compose button.
     */
    public void closeDeletionProcess() {
        deleteSelected = false;
        searchIcon.setImageResource(R.drawable.search_icon_selector);
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "searchChats", 0L);
                showEditTextForSearch();

            }
        });
        tabIcon.setImageResource(R.drawable.chats);

        // The selection is cleared before notifyDataSetChanged so that getView repaints every row
        // as unselected.
        toDelete.clear();
        title.setTextColor(context.getResources().getColor(R.color.titlecolor));
        title.setText(R.string.chats);
        newConversation.setVisibility(View.VISIBLE);
        lvAdapter.notifyDataSetChanged();
    }

    /**
     * Both the keyboard's search action and every text change store the query and restart paging
     * from offset 0. The list therefore filters live as the user types.
     */
    public void configureSearchBar() {
        typetosearch.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = view.getText().toString();
                    loadCompleteConversations();
                    return true;
                }
                return false;
            }
        });
        typetosearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (count > 0) {
                    closesearch.setVisibility(View.VISIBLE);
                } else {
                    closesearch.setVisibility(View.GONE);
                }
                // Each keystroke replaces searchText and reloads. loadCompleteConversations
                // cancels a task still running from the previous keystroke, so results for old
                // text are not appended.
                searchText = s.toString();
                loadCompleteConversations();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Swaps the title for the search bar and turns the tab icon into a back button, then focuses
     * the field and asks for the soft keyboard. The back button clears text first and closes the
     * bar only when the field is already empty.
     */
    public void showEditTextForSearch() {
        title.setVisibility(View.GONE);
        tabIcon.setVisibility(View.VISIBLE);
        tabIcon.setImageResource(R.drawable.back_button_selector);
        searchbar.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.INVISIBLE);
        newConversation.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        typetosearch.requestFocus();
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        tabIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent(
                        "ui_action",
                        "button_press",
                        "removeSearchChats", 0L);
                if (typetosearch.getText().length() > 0) {
                    // search was in progress so clear its data
                    typetosearch.setText("");
                } else {
                    hideEditTextForSearch();
                }
            }
        });

    }

    /**
     * Restores the normal header and reloads the unfiltered list. setText("") also fires the text
     * watcher, which sets searchText to "" and reloads; onCreateLoader treats null and "" alike,
     * so both loads run the same query.
     */
    public void hideEditTextForSearch() {
        title.setVisibility(View.VISIBLE);
        tabIcon.setImageResource(R.drawable.chats);
        tabIcon.setOnClickListener(null);
        searchbar.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.VISIBLE);
        newConversation.setVisibility(View.VISIBLE);
        searchText = null;
        typetosearch.setText("");
        loadCompleteConversations();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * The progress bar is looked up lazily. A rotation is started only when it is not already
     * visible, so repeated calls do not restart the animation; it spins endlessly around its
     * centre, one turn per 700 ms.
     */
    private void showHistorySpinner() {
        if (historySpinner == null || historySpinner.getVisibility() != View.VISIBLE) {
            if (historySpinner == null) {
                historySpinner = (ProgressBar) parent
                        .findViewById(R.id.historySpinner);
            }
            Animation anim = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(700);
            historySpinner.setAnimation(anim);
            historySpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the bar and detaches its animation. It does nothing if the spinner was never shown,
     * because the view is looked up only in showHistorySpinner.
     */
    private void hideHistorySpinner() {
        if (historySpinner != null) {
            historySpinner.setVisibility(View.GONE);
            historySpinner.setAnimation(null);
        }
    }

    /**
     * Returns the measured height of the first row currently attached to the list, or 0 when no
     * row is laid out.
     */
    public int getHeightForView() {
        int itemHeight = 0;
        View item = friendList.getChildAt(0);
        if (item != null) {
            itemHeight = item.getMeasuredHeight();
        }
        return itemHeight;
    }

    public void showLoadingDialog() {

    }

    public void hideLoadingDialog() {

    }

    /**
     * Shows the unread badge only when the total is positive. Totals above 10 are capped as "+10",
     * so 11 shows "+10", while 7 shows " 7 " and 10 shows " 10 ". Nothing happens while
     * unreadCount is null.
     */
    public void setUnreadCount() {

        if (unreadCount != null) {
            if (GHUtils.totalUnread > 0) {
                if (GHUtils.totalUnread > 10) {
                    unreadCount.setText("+10");
                } else {
                    unreadCount.setText(" " + GHUtils.totalUnread + " ");
                }
                unreadCountParent.setVisibility(View.VISIBLE);
            } else {
                unreadCountParent.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnSuccess;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnSuccess = true;
                break;

            // A refresh reloads history only when networkErrorMessage returns false; otherwise
            // that helper's result stops the request.
            case R.id.refresh:
                boolean nwError = GHUtils.getInstance().networkErrorMessage(
                        context);
                if (!nwError) {
                    GHUtils.getInstance().LoadHistory(context, false);
                }
                returnSuccess = true;
                break;

            default:
                returnSuccess = super.onOptionsItemSelected(item);
                break;
        }
        return returnSuccess;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GHUtils.getInstance().toDoOnStop(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        GHUtils.getInstance().toDoOnResume(context);
        Log.i(TAG, "onResume ");
        // Clears pending chat notifications whenever the list comes to the front, since the user
        // is now looking at the chats.
        GHUtils.getInstance().cancelNotification(
                GHUtils.NOTIFICATION_GROUP.CHATS, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreate. Without it the bus would keep calling handlers on a
        // destroyed fragment whose views are gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The list the adapter displays, newest first. It is filled page by page in onPostExecute and
     * reordered by the event handlers; all changes happen on the main thread.
     */
    ArrayList<Conversation> conversations = new ArrayList<Conversation>();

    /**
     * Staging list filled by the background task and drained into conversations in onPostExecute.
     */
    ArrayList<Conversation> tempC = new ArrayList<Conversation>();

    /**
     * Moves the conversation of each new message to the top. Messages are handled in list order,
     * so the conversation of the last message ends up first. A conversation not yet listed is
     * simply inserted, because remove on a missing entry changes nothing.
     */
    public void onEventMainThread(NewMessage event) {
        Log.v(TAG, "onEventMainThread NewMessage");
        ArrayList<Integer> newMessages = event.messageList;
        for (int i = 0; i < newMessages.size(); i++) {
            int messageid = newMessages.get(i);
            MessageTable mt = DatabaseManager.getInstance(context)
                    .getMessageFromId(messageid);
            Conversation conversation = DatabaseManager.getInstance(context)
                    .getConversation(mt.conversationTable);
            this.conversations.remove(conversation);
            this.conversations.add(0, conversation);
        }
        lvAdapter.notifyDataSetChanged();
    }

    /**
     * Delegates to updateFriendsViewForUpdatedCoversation; updateView decides whether the entry
     * jumps to the top or keeps its place.
     */
    public void onEventMainThread(ConversationUpdated event) {
        Log.v(TAG, "onEventMainThread ConversationUpdated");
        updateFriendsViewForUpdatedCoversation(event.conversation,
                event.updateView);
        lvAdapter.notifyDataSetChanged();
    }

    /**
     * Prepends the new conversation without checking for an existing entry, then re-evaluates the
     * empty-list placeholder, which now hides.
     */
    public void onEventMainThread(NewConversation event) {
        Conversation conversation = DatabaseManager.getInstance(context)
                .getConversation(event.conversation);
        conversations.add(0, conversation);
        lvAdapter.notifyDataSetChanged();
        showNoConversationView();
    }

    /**
     * Applies the same move-to-top update to each changed conversation id, then refreshes the list
     * once instead of once per id.
     */
    public void onEventMainThread(ConversationUpdatedIds event) {
        for (int conversationId : event.conversationids) {
            ConversationTable ct = DatabaseManager
                    .getInstance(getActivity())
                    .getConversationTable(conversationId);
            updateFriendsViewForUpdatedCoversation(ct, true);
        }
        lvAdapter.notifyDataSetChanged();
    }

    /**
     * Reply to the server page request from getConversationPage. Both guard flags are reset so
     * paging can continue. On success loadNextPage reads the rows just stored locally; on failure
     * only the empty-state view is re-evaluated.
     */
    public void onEventMainThread(ConversationList event) {
        isRequested = false;
        liadHistory = false;
        hideLoadingDialog();
        hideHistorySpinner();
        if (event.success) {
            loadNextPage();
        } else {
            showNoConversationView();
        }
    }

    /**
     * The ids are looked up as user ids. updateFriendsViewForUpdatedCoversation then removes each
     * conversation whose contact is now blocked. A null id list changes nothing.
     */
    public void onEventMainThread(BlockedUser event) {
        Log.v(TAG, "onEventMainThread BlockedUser");
        if (event.blockedIds != null) {
            for (int conversationId : event.blockedIds) {
                ConversationTable ct = DatabaseManager
                        .getInstance(getActivity())
                        .getConversationTableFromUserId(conversationId);
                updateFriendsViewForUpdatedCoversation(ct, true);
            }
            lvAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(UnblockUser event) {
    }

    public void onEventMainThread(UnreadCounterUpdated event) {
        Log.v(TAG, "onEventMainThread UnreadCounterUpdated");
        setUnreadCount();

    }

    public void onEventMainThread(ChatUnreadCounterUpdated event) {
        Log.v(TAG, "onEventMainThread ChatUnreadCounterUpdated");
        GHUtils.getInstance().setChatUnreadCount(chatUnreadCount,
                chatUnreadCountParent, context);
    }

    public void loadCompleteConversations() {
        // Starts over from offset 0, so the list is emptied first, and the list view told (once its
        // adapter exists). Otherwise the first page would be appended after the rows already shown.
        // A task still reading an earlier load is cancelled, so its rows are not added after this.
        conversations.clear();
        if (lvAdapter != null) {
            lvAdapter.notifyDataSetChanged();
        }
        if (task != null) {
            task.cancel(true);
        }
        // The first page always starts at row 0. With historyPaginationLimit at, say, 20, the
        // query ends with LIMIT 0,20.
        int startLimit = 0;
        int endLimit = GHUtils.historyPaginationLimit;
        Bundle bundle = new Bundle();
        bundle.putInt("startLimit", startLimit);
        bundle.putInt("endLimit", endLimit);

        @SuppressWarnings("unchecked")
        Loader<Cursor> loader = mLoadermanager
                .getLoader(1);
        // initLoader would reuse an existing loader and ignore the new bundle and search text, so
        // an existing loader must be restarted to run the new query.
        if (loader != null) {
            mLoadermanager
                    .restartLoader(1, bundle, this);
        } else {
            mLoadermanager
                    .initLoader(1, bundle, this);
        }
    }

    /**
     * Loads the next local page when rows remain, or else asks the server for more. liadHistory
     * stays set until onPostExecute or the ConversationList event clears it.
     */
    public void loadNextPage() {
        if (!liadHistory) {
            showHistorySpinner();
            liadHistory = true;
            int totalConversation = (int) DatabaseManager
                    .getInstance(context).getConversationsCount();
            // The offset is the number of rows already shown. With 20 shown and 45 in the
            // database, the query asks for LIMIT 20,20; with 45 of 45 shown, the server is asked
            // instead.
            int startLimit = conversations.size();
            if (startLimit < totalConversation) {
                int endLimit = startLimit + GHUtils.historyPaginationLimit;
                Bundle bundle = new Bundle();
                bundle.putInt("startLimit", startLimit);
                bundle.putInt("endLimit", endLimit);
                @SuppressWarnings("unchecked")
                Loader<Cursor> loader = mLoadermanager
                        .getLoader(1);
                if (loader != null) {
                    mLoadermanager.restartLoader(1,
                            bundle, this);
                } else {
                    mLoadermanager.initLoader(1,
                            bundle, this);
                }
            } else {
                Log.v(TAG, " getHistoryPage");
                mHandler.post(getConversationPage);

            }
        }
    }

    /**
     * Keeps the list consistent with one changed conversation. Blocked contacts are removed. With
     * updateView the entry moves to the top, or is inserted there if missing. Otherwise it is
     * swapped in at its old index so the list holds the freshly loaded object, and entries not
     * listed are left out.
     */
    public void updateFriendsViewForUpdatedCoversation(
            ConversationTable conversationTable, boolean updateView) {
        Conversation conversation = DatabaseManager
                .getInstance(context).getConversation(conversationTable);

        // A null lookup result means there is nothing to place, and the list is left unchanged.
        if (conversation != null) {
            if (conversationTable.contactTable.blocked
                    || conversationTable.contactTable.masterBlocked) {
                conversations.remove(conversation);
            } else {
                if (updateView) {
                    // move it to the top
                    conversations.remove(conversation);
                    conversations.add(0, conversation);
                } else {
                    // update it in the same position its already
                    int index = conversations.indexOf(conversation);
                    if (index >= 0) {
                        conversations.remove(conversation);
                        conversations.add(index, conversation);
                    }
                }
            }
        }
    }

    /**
     * The empty placeholder appears only once server history is marked fully loaded and the list
     * is still empty. Tapping it starts a new conversation. Any other state hides it, so it does
     * not flash during loading.
     */
    public void showNoConversationView() {
        RelativeLayout rl = (RelativeLayout) parent
                .findViewById(R.id.no_friend_list);
        if (ProfilePreferences.getInstance(context).getConversationLoaded()
                && conversations.size() <= 0) {
            rl.setVisibility(View.VISIBLE);
            rl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showListToStartNewConversation();
                }
            });
        } else {
            rl.setVisibility(View.GONE);
        }
    }

    /**
     * With at least one friend, this opens the friend list, passing the current user's id and,
     * when a profile is stored, the full name. With no friends it posts MoveToTab so the host
     * switches to the HaloFeedView tab.
     */
    public void showListToStartNewConversation() {
        if (DatabaseManager.getInstance(context).getFriendsList() != null
                && DatabaseManager.getInstance(context).getFriendsList().size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("rootViewId", R.id.rl_friend_list);
            bundle.putInt("userid", BrasaRio.getInstance().getCurrentUser()
                    .getUserId());
            UserProfile userProfile = ProfilePreferences.getInstance(
                    getActivity().getApplicationContext()).GetUserProfile();
            if (userProfile != null) {
                StringBuilder name = new StringBuilder();
                name.append(userProfile.getFirstName());
                name.append(" ");
                name.append(userProfile.getLastName());
                bundle.putString("name", name.toString());
            }

            Fragment playerFrag = FriendList.instantiate(context,
                    FriendList.class.getName(), bundle);
            replaceFragment(playerFrag, true, R.id.rl_friend_list);
        } else {
            MoveToTab event = new MoveToTab();
            event.whichClass = HaloFeedView.class;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * The current user's own id opens their own profile screen. Any other id opens that user's
     * profile, with the id passed in the bundle.
     */
    public void gotoProfileView(int userId) {
        if (userId == GHUtils.Me) {
            Bundle bundle = new Bundle();
            bundle.putInt("rootViewId", R.id.rl_friend_list);

            Fragment playerFrag = MyProfileView.instantiate(context,
                    MyProfileView.class.getName(), null);
            replaceFragment(playerFrag, true, R.id.rl_friend_list);
        } else {
            EasyTracker.getTracker().sendEvent(
                    "ui_action",
                    "button_press",
                    "profilePicChatThreads", 0L);
            Bundle bundle = new Bundle();
            bundle.putInt("userid", userId);
            bundle.putInt("rootViewId", R.id.rl_friend_list);

            Fragment playerFrag = ProfileView.instantiate(context,
                    ProfileView.class.getName(), bundle);
            replaceFragment(playerFrag, true, R.id.rl_friend_list);
        }
    }

    /**
     * Builds a raw query that returns only conversation ids, newest updatedat first, skipping
     * deleted conversations and blocked contacts. The Conversation objects are built later in the
     * background task.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle bundle) {
        Log.v(TAG, "onCreateLoader");
        int startLimit = bundle.getInt("startLimit");
        int endLimit = bundle.getInt("endLimit");
        // SQLite's LIMIT offset,count takes a count, not an end row. For example, start 20 and end
        // 40 give range 20 and "LIMIT 20,20".
        int range = endLimit - startLimit;
        String[] selectionArgs = null;
        StringBuilder stringBuilderNew = new StringBuilder();
        // A null or empty searchText selects the unfiltered query; both cases must be covered
        // because hideEditTextForSearch produces each of them.
        if (searchText == null || searchText.length() == 0) {
            stringBuilderNew
                    .append("SELECT cvT.conversationid FROM ConversationTable cvT ");
            stringBuilderNew
                    .append("WHERE cvT.userId IN (SELECT userId FROM ContactTable WHERE blocked = 0 AND masterBlocked = 0) ");
            stringBuilderNew
                    .append(" AND cvT.deleted = 0 ORDER BY cvT.updatedat DESC");
            stringBuilderNew.append(" LIMIT ");
            stringBuilderNew.append(startLimit);
            stringBuilderNew.append(",");
            stringBuilderNew.append(range);
            stringBuilderNew.append(";");
        } else {
            /*
             * Join with ContactTable to keep only conversations whose
             * contact name contains the search text
             */
            stringBuilderNew
                    .append("SELECT cvT.conversationid FROM ConversationTable cvT INNER JOIN ContactTable cT ON  cvT.userId = cT.userId WHERE ");
            stringBuilderNew.append("cvT.userId IN (");
            stringBuilderNew
                    .append("SELECT userId FROM ContactTable WHERE blocked = 0 AND masterBlocked = 0) AND ");
            stringBuilderNew.append(" cvT.deleted = 0 ");
            stringBuilderNew.append(" AND ");
            stringBuilderNew.append("cT.name");
            stringBuilderNew.append(" LIKE ?");
            // The search text is bound as a parameter rather than spliced into the SQL string, so
            // quotes in a name cannot break the query. The surrounding % signs match it anywhere
            // in the contact name.
            selectionArgs = new String[] { "%" + searchText + "%" };
            stringBuilderNew.append(" ORDER BY cvT.updatedat DESC");
            stringBuilderNew.append(" LIMIT ");
            stringBuilderNew.append(startLimit);
            stringBuilderNew.append(",");
            stringBuilderNew.append(range);
            stringBuilderNew.append(";");
        }

        String selectQuery = stringBuilderNew.toString();
        mCursorLoader = new SQLiteCursorLoader(context, mDbHelper,
                selectQuery, selectionArgs);
        return mCursorLoader;
    }

    /**
     * Runs on the main thread for every finished query, whether first page, next page or search.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        Log.v(TAG, "onLoadFinished");
        hideHistorySpinner();
        // A null cursor, or a view that no longer exists, ends handling here, before any task or
        // cursor is touched.
        if (cursor == null || friendList == null) {
            return;
        }
        // moveToFirst positions the cursor on row 0 before the background loop reads from it. An
        // empty result refreshes the list.
        if (cursor.moveToFirst()) {
            // A task still converting the previous cursor is cancelled and that cursor closed
            // before the new one is adopted, so two pages are never appended out of order.
            if (task != null) {
                task.cancel(true);
                if (cursorTemp != null && !cursorTemp.isClosed()) {
                    cursorTemp.close();
                }
            }
            cursorTemp = cursor;
            populateChatsFromCursor();
        } else {
            // A task still running on the previous cursor is cancelled too: the loader closes
            // that cursor once this one has arrived.
            if (task != null) {
                task.cancel(true);
            }
            lvAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts each id row into a Conversation off the main thread. executeOnExecutor uses the
     * thread pool rather than the default serial executor, so this work is not queued behind other
     * AsyncTasks in the app.
     */
    public void populateChatsFromCursor() {
        Log.v(TAG, "loadHistoryInbackground");
        task = new AsyncTask<Void, Void, Void>() {
            // The cursor and the staging list this task was made with: once cancelled, it stops
            // and touches neither those of the task that replaced it.
            final Cursor cursor = cursorTemp;
            final ArrayList<Conversation> rows = tempC = new ArrayList<Conversation>();

            // Do the long-running work in here
            @Override
            protected Void doInBackground(Void... arg0) {

                // The cursor starts on row 0, set by moveToFirst in onLoadFinished. Each pass
                // reads the current row and then advances, so getCount passes cover every row, and
                // cancellation is checked before each one.
                for (int i = 0; i < cursor.getCount() && !isCancelled(); i++) {
                    try {
                        int conversationid = cursor.getInt(cursor
                                .getColumnIndex("conversationid"));
                        Conversation conversation = DatabaseManager
                                .getInstance(context).getConversationFromId(
                                        conversationid);

                        cursor.moveToNext();

                        rows.add(conversation);
                    } catch (CursorIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                }

                return null;
            }

            // Runs on the main thread only if the task was not cancelled. It appends the staged
            // page, closes the cursor it consumed, re-evaluates the empty placeholder, and clears
            // liadHistory so scrolling can request the next page.
            @Override
            protected void onPostExecute(Void arg0) {
                conversations.addAll(tempC);
                tempC.clear();
                lvAdapter.notifyDataSetChanged();
                cursorTemp.close();
                cursorTemp = null;
                showNoConversationView();
                liadHistory = false;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void[]) null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Adapter over the fragment's conversations list. getCount reads the live list size, so rows
     * added or removed elsewhere appear after notifyDataSetChanged; the messageCount snapshot
     * taken at construction plays no part in that.
     */
    class ConversationArrayAdapter extends ArrayAdapter<Conversation> {

        private SparseArray<MessagesView.MessageItem> cidMessageMap;

        private LayoutInflater mInflater;
        private int messageCount;
        private ArrayList<Conversation> messageItems;
        Typeface lato;

        public ConversationArrayAdapter(Context context,
                ArrayList<Conversation> messages) {
            super(context, R.layout.friend_messages, messages);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messageItems = messages;
            messageCount = messages.size();
            cidMessageMap = new SparseArray<MessagesView.MessageItem>();
            lato = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Lato-Regular.ttf");

        }

        @Override
        public int getCount() {
            return messageItems.size();
        }

        /**
         * Standard view-holder recycling: a new row is inflated and its children cached in a
         * ViewHolder tag only when no recycled view is given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.friends_chat_item,
                        friendList, false);
                ViewHolder vh = new ViewHolder();
                vh.name = (TextView) rowView.findViewById(R.id.name);
                vh.fNameInit = (TextView) rowView
                        .findViewById(R.id.friends_name_init);
                vh.image = (ImageView) rowView.findViewById(R.id.thumbnail);
                vh.initRl = rowView.findViewById(R.id.friends_name_initrl);
                vh.friendsStatus = (ImageView) rowView
                        .findViewById(R.id.friends_status);
                vh.content = (TextView) rowView.findViewById(R.id.content);
                vh.unread = (TextView) rowView.findViewById(R.id.unread);
                vh.arrow = rowView.findViewById(R.id.arrow);
                vh.date = (TextView) rowView.findViewById(R.id.date);
                vh.selected = (ImageView) rowView.findViewById(R.id.selected);
                vh.viewRl = rowView
                        .findViewById(R.id.simplerow_layout_rl);
                rowView.setTag(vh);
            }
            final ViewHolder vh = (ViewHolder) rowView.getTag();

            final Conversation conversation = messageItems.get(position);
            // Every branch sets the background and all three visibility states, because a recycled
            // row still carries the selection look of the conversation it showed before.
            if (deleteSelected) {
                if (toDelete.contains(conversation.getConversation().conversationid)) {
                    GHUtils.getInstance()
                            .setViewBackgroundWithoutResettingPadding(
                                    vh.viewRl, R.color.deleteselected);
                    rowView.setBackgroundResource(R.color.deleteselected);
                    vh.selected.setVisibility(View.VISIBLE);
                    vh.image.setVisibility(View.INVISIBLE);
                    vh.initRl.setVisibility(View.INVISIBLE);
                } else {
                    GHUtils.getInstance()
                            .setViewBackgroundWithoutResettingPadding(
                                    vh.viewRl, R.color.white);
                    rowView.setBackgroundResource(R.color.white);
                    vh.selected.setVisibility(View.INVISIBLE);
                    vh.image.setVisibility(View.VISIBLE);
                    vh.initRl.setVisibility(View.VISIBLE);
                }
            } else {
                GHUtils.getInstance().setViewBackgroundWithoutResettingPadding(
                        vh.viewRl, R.color.white);
                rowView.setBackgroundResource(R.color.white);
                vh.selected.setVisibility(View.INVISIBLE);
                vh.image.setVisibility(View.VISIBLE);
                vh.initRl.setVisibility(View.VISIBLE);
            }
            updateConversationInfo(vh, conversation);
            // The row's view id is set to the contact's user id, which lets updateFriendStatusIcon
            // find the on-screen row with findViewById.
            rowView.setId(messageItems
                    .get(position).getConversation()
                    .contactTable.userId);
            return rowView;
        }

        /**
         * Fills name, initial, avatar and friendship icon for one row. Tapping the avatar or the
         * initials opens that contact's profile.
         */
        public void updateContactInfo(final ViewHolder vh,
                final Conversation conversation) {
            ContactTable contactTable = conversation.getConversation().contactTable;
            final String nameS = contactTable.name;
            vh.name.setText(CustomLanguageText.getInstance().getUserNames(nameS));
            if (nameS != null) {
                // The badge shows the first character of the name in upper case, using the device
                // locale.
                char fi = nameS.toUpperCase(Locale.getDefault()).charAt(0);
                vh.fNameInit.setText("" + (fi));
            }
            // The badge colour is chosen by the last decimal digit of the user id. For example,
            // user 1234 uses colorRes[4], so a contact keeps the same colour across rows and
            // visits.
            int index = contactTable.userId % 10;
            int color = GHUtils.getInstance().colorRes[index];
            vh.initRl.setBackgroundResource(color);
            if (contactTable.showimage) {

                String uri = BrasaRio.getInstance()
                        .getImageUriForThumbnail(
                                contactTable.imageHash);
                Log.v(TAG, "uri: " + uri);
                // The photo is loaded only when the contact allows an image and a thumbnail URI
                // exists. The initials stay visible until loading completes and are hidden only
                // then, so they show while the image loads or if it fails.
                if (uri != null) {
                    vh.image.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(uri, vh.image,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                        View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                        View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                        View view, Bitmap loadedImage) {
                                    vh.initRl.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                        View view) {
                                }
                            });
                } else {
                    vh.image.setVisibility(View.INVISIBLE);
                }
            } else {
                vh.image.setVisibility(View.INVISIBLE);
            }
            vh.initRl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    gotoProfileView(conversation.getConversation().contactTable.userId);

                }
            });

            vh.image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    gotoProfileView(conversation.getConversation().contactTable.userId);
                }
            });
            int state = GHUtils.getInstance().friendShipStatus(
                    conversation.getConversation().contactTable.userId, context);
            // The friendship icon is shown only when friendShipStatus returns 1 and is removed
            // from layout in every other state.
            if (state != 1) {
                vh.friendsStatus.setVisibility(View.GONE);
            } else {
                vh.friendsStatus.setVisibility(View.VISIBLE);
            }
        }

        public void updateConversationInfo(ViewHolder view,
                Conversation conversation) {
            updateContactInfo(view, conversation);
            updateUnreadCount(view, conversation);
            updateContent(view, conversation);
        }

        /**
         * Conversations with unread messages get a count badge, an arrow, unread colours and bold
         * preview text. Read ones get the read colours and normal text, and the arrow is removed
         * from layout.
         */
        public void updateUnreadCount(ViewHolder vh, Conversation conversation) {
            int unreadCount = conversation.getUnreadCount();
            if (unreadCount > 0) {
                vh.unread.setVisibility(View.VISIBLE);
                vh.unread.setText("" + unreadCount);
                vh.arrow.setVisibility(View.VISIBLE);
                vh.name.setTextColor(context.getResources().getColor(
                        R.color.chat_unread_name));
                vh.content.setTextColor(context.getResources().getColor(
                        R.color.chat_unread_content));
                vh.content.setTypeface(null, Typeface.BOLD);
            } else {
                vh.unread.setVisibility(View.INVISIBLE);
                vh.arrow.setVisibility(View.GONE);
                vh.name.setTextColor(context.getResources().getColor(
                        R.color.chat_read_name));
                vh.content.setTextColor(context.getResources().getColor(
                        R.color.chat_read_content));
                vh.content.setTypeface(null, Typeface.NORMAL);
            }
        }

        public void updateContent(ViewHolder vh, Conversation conversation) {
            MessageTable message = conversation.getLastMessage();
            if (message != null) {
                // Messages of type 'P' show a fixed image label instead of their content.
                if (message.messageType == 'P') {
                    vh.content.setText(getResources().getString(R.string.image));
                } else {
                    // The translation is shown only when one exists and the conversation has
                    // translation switched on; otherwise the original text is shown.
                    if (message.translation != null
                            && message.conversationTable.useTranslation) {
                        vh.content.setText(message.translation);
                    } else {
                        vh.content.setText(message.content);
                    }
                }
            } else {
                // A conversation with no last message shows "..." as its preview.
                vh.content.setText("...");
            }

            long createTs = conversation.getConversation().updatedat.getTime();
            long currentTs = Calendar.getInstance().getTimeInMillis();
            // The time is relative to now, with a smallest unit of one minute, for example "5
            // minutes ago". It uses the conversation's updatedat, the same field the query sorts
            // by.
            CharSequence timeDiff = DateUtils.getRelativeTimeSpanString(
                    createTs, currentTs, DateUtils.MINUTE_IN_MILLIS);
            vh.date.setText(timeDiff);

        }

        /**
         * Caches the row's child views so getView and the selection and status updates can change
         * them without repeated lookups.
         */
        class ViewHolder {
            public TextView name;
            public TextView fNameInit;
            public ImageView image;
            public View initRl;
            public ImageView friendsStatus;
            public TextView content;
            public TextView unread;
            public TextView date;
            public View arrow;
            public ImageView selected;
            public View viewRl;
        }

    }

    /**
     * Opens the chat screen for the tapped conversation. Friends get cid, userid and
     * conversationid as extras. For non-friends the halo id stored with the conversation's
     * messages is added as well. Either way the contact is then added to the messaging roster.
     */
    public void actionOnFriendClick(Conversation conversation) {

        EasyTracker
                .getTracker()
                .sendEvent("ui_action",
                        "button_press",
                        "tilesInFriendsChats", 0L);
        int userid = conversation.getConversation().contactTable.userId;
        Friends friend = DatabaseManager.getInstance(
                getActivity().getApplicationContext()).isFriend(userid);
        if (friend != null) {
            Intent intent = new Intent(context, MessagesView.class);
            intent.putExtra("cid", conversation.getConversation().cId);
            intent.putExtra("userid", userid);
            intent.putExtra("conversationid", conversation.getConversation().conversationid);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("userid", userid);
            bundle.putInt("cid", conversation.getConversation().cId);
            bundle.putInt("conversationid", conversation.getConversation().conversationid);
            int haloId = DatabaseManager
                    .getInstance(getActivity().getApplicationContext())
                    .getHaloIdFromMessages(conversation.getConversation().cId,
                            userid);
            bundle.putInt("haloId", haloId);
            Intent intent = new Intent(context, MessagesView.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        addToXmpp(conversation.getConversation().contactTable.userId);

    }

    /**
     * Builds a "user@host" address for the other user, where the user part comes from the
     * signature helper over the id and two resource strings. It posts the address as an
     * AddFriendIM event for whichever component handles the chat connection.
     */
    public void addToXmpp(int second_user_id) {
        String algo = getResources().getString(R.string.algo4);
        String usernameS = getResources().getString(R.string.xmppusername);
        String user = CommUtils.getInstance().getSignatureType3(
                String.valueOf(second_user_id), usernameS, algo);
        String host = getResources().getString(R.string.host);
        AddFriendIM event = new AddFriendIM();
        event.user = new StringBuilder().append(user).append("@").append(host)
                .toString();
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    private void updateFriendStatusIcon(int userid) {
        // Only rows currently attached to the list can be found by id; rows off screen pick up the
        // new state from getView when they are drawn again.
        View view = friendList.findViewById(userid);
        if (view != null) {
            ConversationArrayAdapter.ViewHolder vh = (ConversationArrayAdapter.ViewHolder) view.getTag();
            GHUtils.getInstance().addFriendButtonChange(vh.friendsStatus,
                    userid, context);
        }
    }

    /**
     * Each of the friendship events below refreshes the status icon of the one row whose contact
     * is involved, through updateFriendStatusIcon.
     */
    public void onEventMainThread(FriendRequestDenied event) {
        Log.v(TAG, "onEventMainThread FriendRequestDenied");
        updateFriendStatusIcon(event.userId);
    }

    public void onEventMainThread(FriendRequestCancelled event) {
        Log.v(TAG, "onEventMainThread FriendRequestCancelled");
        updateFriendStatusIcon(event.userId);
    }

    /**
     * For a sent request the affected row is the recipient's, so requestToUserId is used.
     */
    public void onEventMainThread(FriendRequestSent event) {
        Log.v(TAG, "onEventMainThread FriendRequestSent");
        updateFriendStatusIcon(event.requestToUserId);
    }

    /**
     * For a received request the affected row is the sender's, so requestFromUserId is used.
     */
    public void onEventMainThread(FriendRequestReceived event) {
        Log.v(TAG, "onEventMainThread FriendRequestSent");
        updateFriendStatusIcon(event.requestFromUserId);
    }

    public void onEventMainThread(FriendRequestConfirmed event) {
        Log.v(TAG, "onEventMainThread FriendRequestSent");
        updateFriendStatusIcon(event.userId);
    }

    public void onEventMainThread(Unfriend event) {
        Log.v(TAG, "onEventMainThread FriendRequestSent");
        updateFriendStatusIcon(event.otherUserid);
    }

}
