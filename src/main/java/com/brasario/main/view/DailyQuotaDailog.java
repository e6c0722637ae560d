/*
 * Shows a dialog-style screen without a title bar that tells the user how many people they may
 * message, with a layout chosen by the "callingClass" extra. setMessage picks a layout for each
 * case. "Message random" returns a result with "sendToRandom" set to true. "Buy more" opens
 * StoreView for a result and closes this screen when the store returns RESULT_OK. While shown, the
 * screen listens for DailyQuotaUpdayed on the EventBus and re-reads the allowance. Once the
 * allowance reaches one, it switches from the zero-allowance layout to the send layout by
 * rebuilding the view. makeHalo builds an unsent text Halo from the same extras.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Halo;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.GHUtils.CALLING_CLASS;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

public class DailyQuotaDailog extends SherlockFragmentActivity {
    private static String TAG = "DailyQuotaDailog";
    TextView message,message1;
    TextView dailyQuota;
    Button messageRandom;
    Button buyMore, ok;
    Button selectAgain;
    /**
     * Stays -1 unless the send_halo_dialog layout reads "countTo" from the extras, and showMessage
     * only writes its text while this is still -1.
     */
    int countTo = -1;
    /**
     * Chooses the layout in setMessage and the analytics label for "buy more". showIncreasingQuota
     * can change it after the screen is built.
     */
    GHUtils.CALLING_CLASS callingClass;
    Bundle bundle;
    TextView dailyQuotaTitle,currentQuotaText;
    /**
     * Request code that onActivityResult uses to recognise the answer from StoreView.
     */
    final int RESLUT_FROM_STORE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "sendhalo onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Kept as a field because setMessage and makeHalo read more extras from it later.
        bundle = getIntent().getExtras();
        if (bundle != null)
            callingClass = (CALLING_CLASS) bundle.getSerializable("callingClass");
        createView();
        // Registered after createView, so an event handler that touches the views always finds
        // them bound.
        EventBus.getDefault().register(this);
    }

    public void createView() {
        // Can run again from showIncreasingQuota, which replaces the whole content view, rebinds
        // every field and sets new listeners.
        setContentView(R.layout.daily_quota_dialog);
        dailyQuota = (TextView) findViewById(R.id.daily_quota);
        messageRandom = (Button) findViewById(R.id.message_random);
        buyMore = (Button) findViewById(R.id.buy_more);
        selectAgain = (Button) findViewById(R.id.select_again);
        message = (TextView) findViewById(R.id.daily_quota_message);
        message1 = (TextView) findViewById(R.id.daily_quota_message1);  
        dailyQuotaTitle = (TextView)findViewById(R.id.daily_quota_title);
        ok = (Button)findViewById(R.id.ok);
        currentQuotaText=(TextView)findViewById(R.id.current_quota_text);
        
        messageRandom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "SendToRandom", 0l);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("sendToRandom", true);
                // The caller reads "sendToRandom" from this intent to decide whether to send to
                // random people.
                setResult(RESULT_OK, resultIntent);
                finish();
                
            }
        });

        selectAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ReselectRegion", 0l);
                // Finishes without setResult, so the caller receives RESULT_CANCELED and keeps its
                // own selection.
                finish();
            }
        });
        
        ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "SlowDownMrFriendlyOK", 0l);
				finish();
				
			}
		});

        buyMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Only two layouts send an analytics event; setting_view or a missing caller go
            	// straight to the store.
            	if (callingClass != null) {
            	switch(callingClass){
				case send_halo_dialog:EasyTracker.getTracker().sendEvent("ui_action", "button_press", "MessageEveryone", 0l);
				break;
				case zero_allowed_number:EasyTracker.getTracker().sendEvent("ui_action", "button_press", "SlowDownMrFriendlyBuyPoints", 0l);
				break;
				}
            	}
            	
                buyMorePeople();
            }
        });
        
        setMessage();
    }
    
    public void buyMorePeople() {
        // Always sets the static field on StoreView to send_halo_dialog before starting it,
        // whatever this screen's own caller was.
        StoreView.calling_class = CALLING_CLASS.send_halo_dialog;
        Intent intent = new Intent(this, StoreView.class);
        intent.putExtra("SelectedStoreItemType", StoreView.StoreItemType.PPL);
        startActivityForResult(intent,RESLUT_FROM_STORE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case RESLUT_FROM_STORE:
            // A purchase closes this screen as well; a cancelled store visit leaves it open so the
            // user can choose again.
            if (resultCode == Activity.RESULT_OK)
            	finish();
            break;
        default:
        }
    }

    public void setMessage() {
        // With no caller, "select again" acts as a plain OK and the random option is hidden;
        // INVISIBLE keeps its space in the layout.
        if (callingClass == null) {
            selectAgain.setText(R.string.ok);
            messageRandom.setVisibility(View.INVISIBLE);
        } else {
            switch (callingClass) {
            case send_halo_dialog:
                dailyQuota.setVisibility(View.GONE);
                // Bundle.getInt returns 0 when the key is missing, so the "trying to message"
                // count shows 0 rather than -1.
                countTo = bundle != null ? bundle.getInt("countTo") : 0;
                showSendHaloMessage();
                break;
            case zero_allowed_number:
            	showZeroAllowedMessage();
            	showIncreasingQuota();
            	break;
            case setting_view:
            	selectAgain.setText(R.string.ok);
                messageRandom.setVisibility(View.INVISIBLE);
                showDailyQuotaInfo();
            	break;
            }
        }
    }
    
    public void showZeroAllowedMessage(){
    	messageRandom.setVisibility(View.GONE);
    	selectAgain.setVisibility(View.GONE);
    	// Picks the title by gender; any value other than "Female" gets the second title.
    	if(ProfilePreferences.getInstance(getApplicationContext()).getGender().equalsIgnoreCase("Female")){
    		dailyQuotaTitle.setText(R.string.slowdownms);    		
    	}else{
    		dailyQuotaTitle.setText(R.string.slowdownmr);   
    	}
    	
    	dailyQuotaTitle.setVisibility(View.VISIBLE);
    	String msg = getResources().getString(R.string.messagelimitrecharge);  	
    	message1.setText(msg);
    	message1.setVisibility(View.VISIBLE);    	
    	ok.setVisibility(View.VISIBLE);
    	// INVISIBLE rather than GONE, so the layout keeps the message's space while message1
    	// carries the text.
    	message.setVisibility(View.INVISIBLE);
    	buyMore.setText(R.string.buymorepeople);
    	
    }

    public void showDailyQuotaInfo() {
        message.setText(R.string.peopleNumber);
    }

    public void showSendHaloMessage() {
    	currentQuotaText.setVisibility(View.GONE);
        // The cast truncates a fractional allowance, for example 2.6 becomes 2 and 0.4 becomes 0.
        int allowedNumber = (int) ProfilePreferences.getInstance(getApplicationContext()).allowedNumberOfUsers(false);
        String msg;   
        dailyQuotaTitle.setText(R.string.wowmessage);
        dailyQuotaTitle.setVisibility(View.VISIBLE);
        msg = "\n " + getResources().getString(R.string.showmessagenumber) +" "+ allowedNumber;
        message1.setText(msg);
        message1.setVisibility(View.VISIBLE);
        msg = "(" + getResources().getString(R.string.tryingtomessage) +" "+ countTo + ")";
        // Chooses singular or plural wording: 3 gives "... 3 randompeople", while 1 and 0 both use
        // the singular "randomperson" text.
        if (allowedNumber >= 2) {
            String messageRandomText = getResources().getString(R.string.thatsok) + "\n"
                    + getResources().getString(R.string.message) + " " + allowedNumber
                    + " " + getResources().getString(R.string.randompeople);
            messageRandom.setText(messageRandomText);
        } else {
            String messageRandomText = getResources().getString(R.string.thatsok) + "\n"
                    + getResources().getString(R.string.message) + " " + allowedNumber
                    + " " + getResources().getString(R.string.randomperson);
            messageRandom.setText(messageRandomText);
        }
        message.setText(msg);
    }
    

    public void showMessage(int allowedNumber) {
        // Does nothing once the send layout has set countTo from the extras.
        if (countTo == -1) {
            message.setText(R.string.peopleNumber);
            dailyQuota.setText(allowedNumber + "");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    public void showIncreasingQuota(){
    	// Read without saving: saving posts DailyQuotaUpdayed, which this screen handles by coming
    	// back here.
    	float allowedNumber = (float) ProfilePreferences.getInstance(getApplicationContext()).allowedNumberOfUsers(false);
        String txt; 
        // Reaching one switches this screen to the send layout in place; this path does not read
        // "countTo", so it stays -1.
        if (allowedNumber >=1) {
        	callingClass = CALLING_CLASS.send_halo_dialog;
        	createView();        	
        } else {
            // Below one, shows the fraction to five places, for example 0.25 shows as "0.25000".
            txt = String.format("%.5f", allowedNumber);
        	dailyQuota.setText(txt);
        }
    }
    /**
     * Delivered on the main thread, so the view changes inside showIncreasingQuota run there.
     */
    public void onEventMainThread(DailyQuotaUpdayed event) {
    	Log.v(TAG,"onEventMainThread DailyQuotaUpdayed");
    	showIncreasingQuota();
    }
    /**
     * Returns null when the screen was started without extras; otherwise it reads "content" and
     * "fromAddress" from them.
     */
    public Halo makeHalo() {
        String content;
        Halo halo = null;
        if (bundle != null) {
            content = bundle.getString("content");
            Date createdAt = Calendar.getInstance().getTime();
            halo = new Halo();
            // The current user must already exist in the local database, because the sender's id
            // and image hash are copied from that row.
            Contact sender = DatabaseManager.getInstance(this).
            		getContactWithId(BrasaRio.getInstance().getCurrentUser().getUserId());
            halo.getContact().setUserId(sender.getUserId());
            halo.getContact().setName(GHUtils.myName);
            halo.getContact().setImageHash(sender.getImageHash());
            halo.setRead(true);
            halo.setContent(content);
            halo.setFromAddress(bundle.getString("fromAddress"));
            // Created and updated times share one instant, taken when the Halo is built.
            halo.setCreatedAt(createdAt);
            halo.setUpdatedAt(createdAt);
            // Marked as read, of type 'T', with no replies, direction false and not yet sent, so
            // it starts as a fresh outgoing item.
            halo.setHaloType('T');
            halo.setUnreadResponsesCount(0);
            halo.HaloDirection = false;
            halo.setSent(false);
        }
        return halo;
    }
}
