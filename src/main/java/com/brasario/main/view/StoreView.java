package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.event.StoreItemsReceived;
import com.brasario.main.model.StoreItems;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.ProfilePreferences;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

// Activity listing the store items (upgrades) that can be bought with points
public class StoreView extends FragmentActivity {

	// Enum to specify the type of store item
	public enum StoreItemType {
		/**
		 * Each value's string is compared case-insensitively with StoreItems.type and passed to
		 * the database as the type filter, so it must match the stored type text.
		 */
		ALL("ALL"), PPL("PPL");
	
		String val;
	
		private StoreItemType(String val) {
			this.val = val;
		}
	
		public String getValue() {
			return this.val;
		}
	}


	String TAG = "StoreView";
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	// Layout which will contain all the views to display store items
	LinearLayout storeList;

	// The dialog fragment displayed while a server call is in progress
	LoadingDialog loadingDialog;

	// Intent data
	Bundle extras;

	// List of all the items fetched
	List<StoreItems> itemList;

	// Type of the store items to be displayed
	StoreItemType selectedType;

	// The view that opened this screen
	public static GHUtils.CALLING_CLASS calling_class;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_view);
		
		// Set local vars
		storeList = (LinearLayout)findViewById(R.id.storeList);
	
		// Set loading dialog
		loadingDialog = new LoadingDialog();
		loadingDialog.setProgressMessage("Loading");
		
		// Side menu views
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerList = (ListView)findViewById(R.id.left_drawer);	
			
		// Extras may be absent. selectedType then stays null, and showItemsForType falls back to
		// listing every item.
		extras = getIntent().getExtras();
		if(extras != null) {
			// Get the ItemType from intent data
			selectedType = (StoreItemType) extras.getSerializable("SelectedStoreItemType");
		}
	
		// Set actionBar display options
		getActionBar().setTitle(R.string.upgrades);	
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.emptyicon);	
	
		// Registered before the fetch starts so the StoreItemsReceived event cannot arrive
		// unheard. The matching unregister is in onDestroy.
		EventBus.getDefault().register(this);
	
		// Show LoaderDialog and download items from server
		setWaitScreen(true);
		// The result comes back through the StoreItemsReceived event, not a callback. The wait
		// screen is hidden in onEventMainThread.
		BrasaRio.getInstance().getStoreItems(getResources().getString(R.string.storeItems_u), getApplicationContext());	
	
	}

	
	// Display the store items fetched in UI
	public void showItemsForType(StoreItemType type) {
	
		// A null type lists all items, the same as ALL.
		if(type != null) {
			switch(type) {
			case PPL:
				itemList = DatabaseManager.getInstance(this).getStoreItemFromType(type.getValue());
				break;
			case ALL:
			default:
				itemList = DatabaseManager.getInstance(this).getAllStoreItems();
				break;
			}
		} else itemList = DatabaseManager.getInstance(this).getAllStoreItems();
	
		//Empty store list before adding more
		if(itemList.size() > 0) storeList.removeAllViews();
	
		// Rows are cleared only when the new list is non-empty, so an empty result leaves earlier
		// rows in place. The index starts at 1, so the first row gets 1 and analytics labels read
		// "Upgrade1", "Upgrade2" and so on.
		int i = 0;
		for(StoreItems item:itemList) {
			i++;
			final StoreItemView view = new StoreItemView(StoreView.this, item, storeList, i);

			storeList.addView(view);
			// The buy action is wired to the inflated row inside StoreItemView. This outer
			// listener only reaches onItemClick.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(v);
				}
			});
		}
	}

	public void onItemClick(View v) {
		// Does nothing now
	}	

	// Display confirm dialog
	// Confirm user to buy more points
	public void showConfirmDialogToBuyPoints() {
		
		String yesString = getResources().getString(R.string.yes);
		String noString = getResources().getString(R.string.no);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(R.string.buymorepointsconf)
				.setTitle(R.string.needpoints)
				.setPositiveButton(yesString, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGoogleStore();	
					}
				});
		
		builder.setNegativeButton(noString, null);
		AlertDialog dialog = builder.create();
		// getButton returns the button only after show() has built the dialog, so the styling
		// below must come after show().
		dialog.show();
		
		// Set the background of the positive button
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.color.holo_blue_light);
		
	}

	// Confirm user to buy the item
	public void showConfirmDialog(final StoreItems item, final int index) {
	
		String yesString = getResources().getString(R.string.yes);
		String noString = getResources().getString(R.string.no);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirmation)
				.setTitle(R.string.buy)
				.setPositiveButton(yesString, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The label carries the row index, for example "UpgradeYes2" for the
						// second row.
						EasyTracker.getTracker().sendEvent("ui_action", "button_press", "UpgradeYes"+index, 0L);
						buyUpgrade(item);	
					}
				});
		
		builder.setNegativeButton(noString, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Set the background of the positive button
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.color.holo_blue_light);
	
	}

	// Use server call to purchase the item
	public void buyUpgrade(final StoreItems item) {
	
		//Show wait screen
		setWaitScreen(true);
	
		Resources res = getResources();
		String[] params = {res.getString(R.string.itemid_p)};
		String callUrl = res.getString(R.string.purchaseItem_u);
		BrasaRio.getInstance().purchaseItem(item.itemId, params, callUrl, new BrasaRio.OnResponseCallback() {
	
			@Override
			public void done(JSONObject object, BrasaRioException e) {
	
				// Hide wait screen
				setWaitScreen(false);
	
				if(e == null) {
					JSONObject response = (JSONObject) object;
					try {
						// Check whether purchase was successful
						if(response.getBoolean("purchaseUpdated")) {
							Toast.makeText(getApplicationContext(), R.string.upgradesuccess, Toast.LENGTH_SHORT).show();
							int updatedNumber = response.getInt("updatedNumber");
							// updatedNumber from the server is stored against the item's type.
							DatabaseManager.getInstance(getApplicationContext()).updatePurchasedItem(item.type, updatedNumber);
							// Only PPL purchases post DailyQuotaUpdayed so that listeners refresh
							// the daily quota.
							if(item.type.equalsIgnoreCase(StoreItemType.PPL.getValue())) {
								DailyQuotaUpdayed quotaUpdate = new DailyQuotaUpdayed();
								EventBus.getDefault().post(quotaUpdate);
							}
							// Local points are deducted only after the server confirms the
							// purchase.
							GHUtils.getInstance().deductFromTotalPoints(item.pointCost, getApplicationContext());
							setResult(RESULT_OK);
							finish();	
						}							
						
	
					} catch (Exception eNew) {				
						eNew.printStackTrace();
					}

				} else e.printStackTrace();
	
			}
	
		});	
	}

	// Open the in-app products store
	public void showGoogleStore() {
		// The static field is set before starting the activity so the next screen knows where it
		// was opened from.
		InAppProductsView.calling_class = GHUtils.CALLING_CLASS.upgrade_view;
		Intent i = new Intent(StoreView.this, InAppProductsView.class);
		startActivity(i);		
	}

	// Delegate function to handle buy
	public void onBuyClick(StoreItems item, int index) {
	
		//Check if there are enough points to purchase the item
		if(item.pointCost > ProfilePreferences.getInstance(getApplicationContext()).getPoints()) 
			showConfirmDialogToBuyPoints();
		else {
			// Track which view the purchase was started from
			if(calling_class != null) {
				// calling_class is static and set by the opener. Other values send no event. From
				// the map, row 3 logs "Upgrade3FromMap".
				switch(calling_class) {
				case send_halo_dialog:
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "Upgrade"+index+"FromMap", 0L);
					break;
				case side_menu:
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "Upgrade"+index, 0L);
					break;
				default:
					break;
				}
			}
			// Reached only when pointCost is no more than the user's points, so an exact balance
			// counts as enough.
			showConfirmDialog(item, index);
		}

	}

	// Set the spinner screen to indicate server progress
	void setWaitScreen(boolean set) {
		if (set) {
			// Any earlier loading dialog is removed first so two are never stacked.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			 
			// Create and show the dialog.
			loadingDialog.show(ft, "loadingDialog");
		} else {
			// getDialog is null if the dialog was never shown or has already been torn down.
			if(loadingDialog.getDialog() != null)
				loadingDialog.getDialog().dismiss();
		}
	}

	// Event called on Store items fetch
	public void onEventMainThread(StoreItemsReceived event) {
		Log.v(TAG, "onEventMainThread HalosDeleted");
		setWaitScreen(false);
		
		// Now show the store items
		showItemsForType(selectedType);	
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/UpgradesView");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is intentionally not saved
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		EventBus.getDefault().unregister(this);
	}

	// Custom view class to display a store item in the store list
	public class StoreItemView extends RelativeLayout {
	
		private static final String TAG = "StoreItemView";
		private View view;
		private LayoutInflater mInflater;
	
		// Store item
		private StoreItems item;
	
		// Index of the view for analytics
		private int index;
	
		public StoreItemView(Context context, StoreItems item, LinearLayout parent, int index) {
			super(context);
			// With a null context or item, the view stays empty, with no child and no click
			// handling.
			if(context == null || item == null) return;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.item = item;
			populateItemView(parent);
			addView(view);	
			// index is assigned after populateItemView. That still works because the click
			// listener reads the field when clicked, not when it is created.
			this.index = index;
		}
	
		public void populateItemView(LinearLayout parent) {
			view = mInflater.inflate(R.layout.store_list_item_view, parent, false);
	
			TextView title = (TextView)view.findViewById(R.id.store_title);
			TextView description = (TextView)view.findViewById(R.id.description);
			TextView storeIcon = (TextView)view.findViewById(R.id.store_icon);
	
			int pointCost = item.pointCost;
			// The cost is prefixed to the points label, so 50 gives "50" followed by that string.
			title.setText(pointCost + getResources().getString(R.string.points));
			description.setText(item.description);
			// Only PPL items show a quantity and the green marker. Other types keep the layout's
			// default icon.
			if(item.type.equalsIgnoreCase(StoreItemType.PPL.getValue())) {
				storeIcon.setText(item.quantity+"");
				storeIcon.setBackgroundResource(R.drawable.halo_marker_green);
			}
	
			view.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					onBuyClick(item, index);
				}
			});
	
		}
	
		public StoreItems getStoreItem() {
			return item;
		}
	
		public int getIndex() {
			return index;
		}
	}
}
