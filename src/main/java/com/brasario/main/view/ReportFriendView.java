/*
 * Lets the user tick one or more report reasons, add a comment and report the halo whose id
 * arrives in the intent extras under "haloIdToReport". Each checkbox adds or removes its own flag
 * in selectedOptions. actionForReport ORs those flags into one value and sends it as a hex string
 * through BrasaRio.reportHalo. The screen shows a toast and closes only when the response's
 * "report" field is true. The up button finishes the activity, and onResume and onStop are
 * forwarded to GHUtils.
 */
package com.brasario.main.view;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReportFriendView extends SherlockFragmentActivity{

    String TAG = ReportFriendView.class.getName();
    Bundle extras;
    EditText comment;
    Button report;
    CheckBox reportOption1, reportOption2, reportOption3, reportOption4, reportOption5 ;
    /**
     * Each flag is a distinct power of two, so OR-ing them keeps every choice: HARASSING with
     * PICTURE gives 1|4 = 5.
     */
    final int HARASSING = 1, PHONY=2, PICTURE=4, INAPPROPRIATE=8, MARKETING=16;
    /**
     * Holds the flags of the currently checked boxes: a flag is added on check and removed on
     * uncheck, so the list mirrors what is ticked.
     */
    ArrayList<Integer> selectedOptions = new ArrayList<Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"OnCreate");
    	// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.report_friend_view);
        
        //Get passed parameters
        extras = getIntent().getExtras();
        
        
        // Initialize UI components
        comment = (EditText) findViewById(R.id.report_comment);
    	report = (Button) findViewById(R.id.report_button);
    	report.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            actionForReport();
	        }
	    });
    	
    	reportOption1 = (CheckBox)findViewById(R.id.report1_checkbox);
    	reportOption1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
                if(isChecked){
                	selectedOptions.add(HARASSING);
                }
                else{
                	// Integer.valueOf makes this remove(Object), which removes the flag value;
                	// remove(1) with a plain int would remove by index instead.
                	selectedOptions.remove(Integer.valueOf(HARASSING));
                }
            }
        });

    	reportOption2 = (CheckBox)findViewById(R.id.report2_checkbox);
    	reportOption2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
                if(isChecked){
                	selectedOptions.add(PHONY);
                }
                else{
                	selectedOptions.remove(Integer.valueOf(PHONY));
                }
            }
        });
    	
    	reportOption3 = (CheckBox)findViewById(R.id.report3_checkbox);
    	reportOption3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
                if(isChecked){
                	selectedOptions.add(PICTURE);
                }
                else{
                	selectedOptions.remove(Integer.valueOf(PICTURE));
                }
            }
        });
    	
    	reportOption4 = (CheckBox)findViewById(R.id.report4_checkbox);
    	reportOption4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
                if(isChecked){
                	selectedOptions.add(INAPPROPRIATE);
                }
                else{
                	selectedOptions.remove(Integer.valueOf(INAPPROPRIATE));
                }
            }
        });

    	reportOption5 = (CheckBox)findViewById(R.id.report5_checkbox);
    	reportOption5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
                if(isChecked){
                	selectedOptions.add(MARKETING);
                }
                else{
                	selectedOptions.remove(Integer.valueOf(MARKETING));
                }
            }
        });
	}
	public void actionForReport(){
		String bitvalue;
		// With nothing ticked, no request is sent and only the "choose at least one" toast
		// appears.
		if(selectedOptions.size()!=0){
			int sum=0;
			// The first flag seeds the sum, so the loop starts at index 1.
			sum = selectedOptions.get(0).intValue();
			for(int i=1;i< selectedOptions.size(); i++){
				sum = sum | selectedOptions.get(i).intValue();
			}
			// Lowercase hex without padding: PHONY, INAPPROPRIATE and MARKETING give 2|8|16 = 26,
			// sent as "1a"; all five give 31, sent as "1f".
			bitvalue = Integer.toHexString(sum);
			// The report is sent only when networkErrorMessage returns false.
			if(!GHUtils.getInstance().networkErrorMessage(getApplicationContext())){
				// Bundle.getInt returns 0 when the key is absent.
				int interest = extras.getInt("haloIdToReport");
				BrasaRio.getInstance().reportHalo(interest, comment.getText().toString(), bitvalue, new BrasaRio.OnResponseCallback() {
			            @Override
			            public void done(JSONObject json, BrasaRioException e) {
			            	if(e == null)
			            	{
			            		try {
			            			// If "report" is false, missing, or the request failed, the
			            			// screen stays open and the error is only printed.
			            			if(json.getBoolean("report")){
			            				Toast.makeText(getApplicationContext(), R.string.reportsuccess, Toast.LENGTH_SHORT).show();
			            				ReportFriendView.this.finish();
			            			}
			            		} catch (Exception e1) {
			            			e1.printStackTrace();
			            		}
			        		}
			            	else{
			            		// A failed request is only printed, and the activity stays open.
			            		e.printStackTrace();
			            	}
			            }
			        });
			    
	            
				// The activity finishes only once the server confirms the report. The success toast
				// uses the application context so it can still show afterwards.
			}
				}
		else{
			Toast.makeText(getApplicationContext(), R.string.chooseatleastone, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The home (up) item finishes the activity and reports the event as handled; any other
		// item goes to the superclass.
		boolean result = false;
		switch (item.getItemId()) {			        
			        case android.R.id.home:
			        	finish();
			        	result = true;
		        		break;
			        default:
			        	result = super.onOptionsItemSelected(item);
			        	break;
				}        
		return result;
    } 
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume and stop are passed to GHUtils with the application context.
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
		
	}
	@Override
	public void onStop() {
		super.onStop();
		GHUtils.getInstance().toDoOnStop(getApplicationContext());
	}
}
