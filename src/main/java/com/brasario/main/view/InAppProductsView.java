/*
 * Activity that lists point packages for sale and sells them through Google Play in-app billing,
 * with each step started from the callback of the one before. Setup runs first, then the server
 * product list, then a billing inventory query for prices, and only then does populateView build
 * one StoreItemView row per product. A tap launches the purchase flow, which returns through
 * onActivityResult to the purchase listener, then to consumption, then to updatePurchase.
 * updatePurchase reports to the server, or queues a pending request and adds points locally when
 * the server call fails. The steps share inAppProductArray, inventoryList, selectedProduct and
 * isPurchasing, and setWaitScreen shows and hides the loading dialog between them.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.InAppProduct;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.billing_utils.IabHelper;
import com.brasario.main.utils.billing_utils.IabResult;
import com.brasario.main.utils.billing_utils.Inventory;
import com.brasario.main.utils.billing_utils.Purchase;
import com.brasario.main.utils.billing_utils.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppProductsView extends FragmentActivity 
{
	
	/**
	 * Log tag for the activity's own messages; StoreItemView logs under its own tag.
	 */
	String TAG = "StoreView";
	/**
	 * Container that populateView fills with one row per product; populateView does nothing while
	 * it is null.
	 */
	LinearLayout storeList;
	
	RelativeLayout storeOption1;
	RelativeLayout storeOption2;
	RelativeLayout storeOption3;
	RelativeLayout storeOption4;
	RelativeLayout storeOption5;
	
	
	/**
	 * Passed to IabHelper.enableDebugLogging when the helper is created.
	 */
	boolean helperDebugging = true;
	/**
	 * Created only on the network-available path of onCreate, so it stays null when there is no
	 * network; onDestroy checks for that.
	 */
	IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.in_app_product_list);
		storeList = (LinearLayout)findViewById(R.id.storeList);
		getActionBar().setTitle(R.string.buypoints);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.emptyicon);
		
		// Without a network only the message is shown: no dialog, no helper and no product
		// request.
		if(!GHUtils.getInstance().activeNetworkAvailable(getApplicationContext())){
			TextView noInternet = (TextView)findViewById(R.id.no_network);
			noInternet.setVisibility(View.VISIBLE);
		}else{
			
			String loading = getResources().getString(R.string.loading) + "...";
			// Must exist before setWaitScreen(true), which uses it without a null check.
			loadingDialog = new LoadingDialog();
			loadingDialog.setProgressMessage(loading);
			// Not cancelable, so the user cannot close it while setup and the product queries are
			// still running.
			loadingDialog.setCancelable(false);
			setWaitScreen(true);
			
			// Create the helper, passing it our context and the public key to verify signatures with
			
			String base64EncodedPublicKey = APP_IN_BILLING_PUBLIC_KEY;
			
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(helperDebugging);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			// The listener runs once setup ends, and it is the only caller of getInAppProducts, so
			// products are fetched only after billing is ready.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
			      Log.d(TAG, "Setup finished.");

			      // A failed setup reuses the no-network message, after closing the loading
			      // dialog.
			      if (!result.isSuccess()) {
			         // Setup failed, show the no-network message
			         setWaitScreen(false);
					TextView noInternet = (TextView)findViewById(R.id.no_network);
					noInternet.setVisibility(View.VISIBLE);
			         return;
			      }

			      // IAB is set up. Now fetch the product list from the server.
			      getInAppProducts();
			   }
			});
			
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			
		}
	}
	
	
	/**
	 * Static and read in onItemClick to choose the analytics event label; while it is null no
	 * event is sent.
	 */
	public static GHUtils.CALLING_CLASS calling_class; 
	LoadingDialog loadingDialog; 
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

	
	
	//INAPP BILLING: START
	
	final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
	
	private String APP_IN_BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 
	
	//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Population and Structure
	ArrayList<InAppProduct> inAppProductArray = new ArrayList<InAppProduct>();
	/**
	 * Set on a tap and read later by updatePurchase, which depends on it still holding the product
	 * being bought.
	 */
	InAppProduct selectedProduct = null;
	/**
	 * Set by the inventory listener; row prices and the pending-request price come from its
	 * SkuDetails.
	 */
	Inventory inventoryList = null;
	
	//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< State Variables
	boolean isPurchasing=false;
	
	//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Listeners
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Closes the wait screen, keeps the inventory and builds the rows, so prices are available
		// when the rows are inflated.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");
			
			setWaitScreen(false);
			
			// A failed query is not handled; the list is populated anyway
			result.isFailure();

			Log.d(TAG, "Query inventory was successful.");
			
			//Save Inventory List
			inventoryList = inventory;
			
			populateView();
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			// Cleared before any result check, so a new tap is accepted after a failed purchase as
			// well as a successful one.
			isPurchasing=false;
			
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			if (result.isFailure()) {
				setWaitScreen(false);
				return;
			}
			
			// verifyDeveloperPayload returns true for every purchase, so control continues to
			// consumption.
			if (!verifyDeveloperPayload(purchase)) {
				complain(getResources().getString(R.string.errorpurchasing));
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			Log.d(TAG, "Consume purchase");
			// The purchase is consumed so the same product can be bought again; the result arrives
			// in mConsumeFinishedListener.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			// On success the wait screen stays up until updatePurchase gets its server reply; on
			// failure it closes and no points are credited.
			if (result.isSuccess()) {
				// successfully consumed, so report the purchase to the server
				Log.d(TAG, "Consumption successful. Provisioning.");

				//POINTS: START
				updatePurchase();
				//POINTS: END
			}
			else {
				setWaitScreen(false);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	
	//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Rest of Class
	
	public void getInAppProducts()
	{
		Resources res = getResources();
		// The server request carries one parameter name, the device-type key from resources.
		final String[] keys = {res.getString(R.string.devicetype_p)};
		String url=res.getString(R.string.inAppProducts_u);
		BrasaRio.getInstance().getInAppProductsFromServer(keys,url,new BrasaRio.OnResponseCallback(){

			@Override
			public void done(JSONObject response, BrasaRioException ex) {
				if(ex==null){
					try {
						// Products are built and the inventory queried only when the server sets
						// this flag to true.
						if(response.getBoolean("haveInAppProducts")){
							ArrayList<String> skuList = new ArrayList<String>();
							
							JSONArray inAppProducts = response.getJSONArray("inAppProducts");
							// Each entry must have productid, description, imagehash and points; a
							// missing key throws JSONException and ends the loop at the catch
							// below.
							for (int i =0;i<inAppProducts.length();i++){
								
								//Set Up Product
								JSONObject product = inAppProducts.getJSONObject(i);
								InAppProduct iAProduct = new InAppProduct();
								
								iAProduct.setId(product.getString("productid"));
								iAProduct.setDescription(product.getString("description"));
								iAProduct.setImageHash(product.getString("imagehash"));
								iAProduct.setPoints(product.getInt("points"));
								
								// The row title is built from the point count, not from the server
								// description.
								String title = CustomLanguageText.getInstance().getInAppProductStringForPoints(getApplicationContext(), iAProduct.getPoints());
								iAProduct.setTitle(title);
								
								//Add to Array
								inAppProductArray.add(iAProduct);
								// The SKU list follows the product array order, one id per
								// product.
								skuList.add(product.getString("productid"));
								
							}
							
							// Removes every null element, since Collections.singleton(null)
							// matches elements equal to null.
							skuList.removeAll(Collections.singleton(null)); //Remove any nulls before making list
							
							// The true argument asks for SKU details, which supply the localized
							// prices shown in each row.
							mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
						}
					} catch (JSONException e) {
						// Products added before the error stay in the array, but no inventory
						// query starts, so no rows are built.
						e.printStackTrace();
					}
				}else{
					setWaitScreen(false);
				}
				
			}});
	}
	
	public void populateView(){
		
		if(storeList!=null)
		{
			int index =0;
			for (InAppProduct product:inAppProductArray)
			{
				// Numbering is 1-based, so the third product gets index 3: icon store_icon_3 and
				// the analytics label "Points3...".
				product.setIndex(++index); //1-based position in the list
				// storeList is passed only so the row layout can be inflated against it; addView
				// then attaches the row.
				StoreItemView view = new StoreItemView(this, product, storeList);
				storeList.addView(view);
				// The clicked view is the StoreItemView itself, which onItemClick casts back to
				// read its product.
				view.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View view) {
			        	onItemClick(view);
			        }
			    });
			}
		}
	}

	
	/**
	 * Declared as an inner class so it can read the activity's inventoryList when the price is
	 * filled in.
	 */
	public class StoreItemView extends RelativeLayout
	{
		private View view ;
		private InAppProduct product;
		private LayoutInflater mInflater ;
		private static final String TAG = "StoreItemView";
		
		public StoreItemView(Context context, InAppProduct product, LinearLayout parent) 
		{
			super(context);
			// With a null context or product nothing is inflated, and getProduct returns null.
			if(context!=null && product!=null)
			{
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.product=product;
				populateItemView(parent);
				addView(view);
				setBackgroundResource(R.drawable.list_item_back);
			}
			
		}
		
		public void populateItemView(LinearLayout parent)
		{
			// Inflated with attachToRoot false; the constructor adds the result to this layout.
			view = mInflater.inflate(R.layout.in_app_product_view, parent, false);
			TextView title = (TextView)view.findViewById(R.id.store_title);
			ImageView icon = (ImageView)view.findViewById(R.id.store_icon);
			TextView price = (TextView)view.findViewById(R.id.store_price);
			
			title.setText(product.getTitle());
			int [] icons = {R.drawable.store_icon_1,R.drawable.store_icon_2,R.drawable.store_icon_3,R.drawable.store_icon_4,R.drawable.store_icon_5};
			// The icon wraps over five drawables: index 5 gives (5-1)%5 = 4, store_icon_5, and
			// index 6 gives 0, store_icon_1.
			int iconIndex = (product.getIndex()-1)%icons.length;
			
			icon.setImageResource(icons[iconIndex]);
			
			String uri = BrasaRio.getInstance().getImageUriForThumbnail(product.getImageHash());
			Log.v(TAG,"uri: " + uri);
			// When no thumbnail URI is returned, the numbered default icon stays.
			if(uri!=null){ //Replace the default icon with the product image
				ImageLoader.getInstance().displayImage(uri, icon);
            }
			// With an inventory but no SkuDetails for the id, the price view keeps its layout
			// text; with no inventory it shows the buy label.
			if(inventoryList!=null)
			{
				SkuDetails details = inventoryList.getSkuDetails(product.getId());
				if(details!=null)
				{
					String priceVal = details.getPrice();
					price.setText(priceVal);
				}
			}
			else
			{
				price.setText(R.string.buy);
			}
		}
		
		public InAppProduct getProduct() {
			return product;
		}
		
	}

	public void onItemClick(View view) 
	{
		if(!isPurchasing)
		{
			// Set before the purchase flow starts, so further taps are ignored until the purchase
			// listener clears it.
			isPurchasing=true; //Disable Any Further Requests
			selectedProduct=null;
			
			if(view!=null)
			{
				StoreItemView sView = (StoreItemView)view;
				InAppProduct product = sView.getProduct();
				
				
				String productId = product.getId();
				if(productId!=null)
				{
					setWaitScreen(true);
					selectedProduct = product;
					
					// The empty payload is what verifyDeveloperPayload receives back on the
					// Purchase.
					String payload = "";
					mHelper.launchPurchaseFlow(this, productId, RC_REQUEST,mPurchaseFinishedListener, payload);
					
					//GOOGLE ANALYTICS: START
					if(calling_class!=null){
				    	// For example, index 2 opened from upgrade_view sends
				    	// "Points2FromUpgrades"; any other calling_class value sends nothing.
				    	switch(calling_class){
				    	case upgrade_view: EasyTracker.getTracker().sendEvent("ui_action", "button_press", "Points" + product.getIndex() + "FromUpgrades", 0L); break;
				    	case side_menu: EasyTracker.getTracker().sendEvent("ui_action", "button_press", "Points" + product.getIndex() + "FromMap", 0L); break;
				    	default: 
				    	}
				    }
			        //GOOGLE ANALYTICS: END
				}
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	   // Billing results must be passed to mHelper, or the purchase listener never runs; any other
	   // request goes to the superclass.
	   if (!mHelper.handleActivityResult(requestCode,resultCode, data)) {
	       super.onActivityResult(requestCode, resultCode, data);
	   } else {
		   Log.d(TAG, "onActivityResult handled by IABUtil.");
	   }
	}
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
	   String payload = p.getDeveloperPayload();

	   /*
	    * Payload is the string passed to launchPurchaseFlow
	    * as the last parameter, which in our case is the empty string.
	    * It is not checked; every purchase is accepted.
	    */
	   return true;
	}
	
	public void updatePurchase() 
	{
		Log.d(TAG, "updatePurchase");
		
		Resources res = getResources();
		String url=res.getString(R.string.points_u);
		String[] keys = {res.getString(R.string.productid_p),res.getString(R.string.devicetype_p)};
		// selectedProduct must still hold the product that was bought, because its id is sent and
		// its points and price are used below.
		BrasaRio.getInstance().updatePurchase(selectedProduct.getId(),keys, url,new BrasaRio.OnResponseCallback() 
		{
			@Override
			public void done(JSONObject response, BrasaRioException ex) 
			{
				// The wait screen closes before the reply is inspected, on both the success and
				// the error branch.
				setWaitScreen(false);
				Log.d(TAG, "response: " + response + " exception: " + ex);
				if(ex==null)
				{
					try 
					{
						// When the server confirms, its total replaces the locally stored points
						// instead of being added to them.
						if(response.getBoolean("pointsUpdated"))
						{
							int totalPoints = response.getInt("totalPoints");
							
							ProfilePreferences.getInstance(getApplicationContext()).setPoints(totalPoints);
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					// On a failed request the purchase is queued as pending with its currency and
					// numeric price, and points are credited locally.
					Log.e(TAG, "Error: updatePurchase" + ex.getMessage());
					
					//MONEY: START
					SkuDetails details = inventoryList.getSkuDetails(selectedProduct.getId());
					// For "$0.99", findLocale picks the first locale whose currency symbol starts
					// the string, and that locale's currency code and number format are used.
					String price = details.getPrice(); //currency symbol + amount
					
					Locale locale = findLocale(price);
					String currency = Currency.getInstance(locale).getCurrencyCode();

					// Stays 0 when parsing fails, and the pending request then records 0 as the
					// price.
					double priceN = 0;
					
					try {
						priceN = NumberFormat.getCurrencyInstance(locale).parse(price).doubleValue();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					Log.i(TAG,"currency: " + currency + " priceN: " + priceN);
					
					//PENDING REQUESTS: START
					GHUtils.getInstance().addToPendingRequest(getApplicationContext(), GHUtils.PENDING_REQUEST_TYPE.POINT_PURCHASE, selectedProduct.getId(),currency, priceN);
					//PENDING REQUESTS: END
					
					//POINTS: START
					int totalPoints = selectedProduct.getPoints() + ProfilePreferences.getInstance(getApplicationContext()).getPoints();
					ProfilePreferences.getInstance(getApplicationContext()).setPoints(totalPoints);				
					//POINTS: END
					
					//MONEY: END
					
				}
				// Reached after either branch, including when pointsUpdated is false, and the
				// activity then closes.
				alert(getResources().getString(R.string.purchasesuccess));
				finish();
			}
		});
	}

	
	
	//GENERAL METHODS: START
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) 
		{
			// Releases the billing service connection; clearing the field keeps later code from
			// using a disposed helper.
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	void setWaitScreen(boolean set) 
	{
		if(set)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			// Any dialog fragment already shown under the tag is removed in the same transaction,
			// so only one stays visible.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingDialog");
			if (prev != null) 
			{
		      ft.remove(prev);
		    }

		    ft.addToBackStack(null);
			
			loadingDialog.show(ft, "loadingDialog");
		}
		else
		{
			// Hiding does nothing when the dialog was never shown.
			if(loadingDialog.getDialog()!=null)
			{
				loadingDialog.getDialog().dismiss();
			}
		}
	}
	
	void complain(String message) 
	{
		Log.e(TAG, "Error:  " + message);
		// Logs the message, then shows it with an "Error: " prefix in an alert.
		alert("Error: " + message);
	}

	void alert(String message) 
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means the OK button only closes the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	
	void saveData()
	{
	}
	
	private Locale findLocale(String price)
	{
	    // Scans the locales in the order getAvailableLocales returns them and returns the first
	    // whose currency symbol starts the price, or null if none matches.
	    Locale[] localeArray = Locale.getAvailableLocales();
	    for (Locale locale : localeArray)
	    {
	        try
	        {
	            Currency localCur = Currency.getInstance(locale);
	            // getSymbol uses the device's default locale, so the same currency can show a
	            // different symbol on another device.
	            if(price.startsWith(localCur.getSymbol())) {
	            	return locale;
	            }
	        }
	        catch (Exception exc)
	        {
	            //Locale has no currency
	        }
	    }
	    return null;
	}
	//GENERAL METHODS: END
	
	
	//GOOGLE ANALYTICS: START
	@Override
	public void onStart() {
	    super.onStart();
	    // One screen view is sent on each start, including returns from the purchase screen.
	    EasyTracker.getTracker().sendView("/InAppPurchaseView");
	}
	//GOOGLE ANALYTICS: END
	
}
