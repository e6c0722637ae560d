package com.brasario.main.utils.billing_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brasario.main.utils.Log;
import com.brasario.stubs.billing.BillingService;

import org.json.JSONException;

import java.util.List;

/**
 * In-app billing helper. Setup, inventory queries, purchases and consumption go to the billing
 * service; every result is handed to its listener later on the main thread.
 *
 * A purchase flow ends in handleActivityResult with the flow's request code. The service gives
 * its answer at once (there is no store screen to start), and the helper routes it through
 * handleActivityResult itself.
 */
public class IabHelper {

	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Helper error codes
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// Keys of the purchase result intent
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	boolean mDisposed = false;

	Context mContext;
	String mSignatureBase64;
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its result
	int mRequestCode;
	String mPurchasingItemSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		logDebug("IAB helper created.");
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	/**
	 * With querySkuDetails, the inventory holds the details of each listed product the service
	 * knows a price for.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String price = BillingService.getPrice(sku);
				if (price != null) {
					inv.addSkuDetails(sku, new SkuDetails(sku, price));
				}
			}
		}
		logDebug("Inventory query: " + inv.mSkuMap.size() + " products with details.");
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
				}
			}
		});
	}

	/**
	 * Starts buying the product. The result reaches the listener through handleActivityResult
	 * with requestCode: a failure when the purchase is not paid.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Constructing buy intent for " + sku);
		mRequestCode = requestCode;
		mPurchasingItemSku = sku;
		mPurchaseListener = listener;

		String purchaseData = BillingService.buy(act.getPackageName(), sku, extraData);
		final Intent data = new Intent();
		final int resultCode;
		if (purchaseData != null) {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchaseData);
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			resultCode = Activity.RESULT_CANCELED;
		}
		post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	/**
	 * Finishes the pending purchase flow of this request code and calls its listener. Returns
	 * false when the result is not for a pending purchase flow, so the caller handles it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			logError("Null data in IAB activity result.");
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData);
			} catch (JSONException e) {
				logError("Failed to parse purchase data.");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			logDebug("Purchase successful: " + purchase.getSku());
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled - Response: " + responseCode);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled, not paid."), null);
		} else {
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + responseCode);
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result;
		if (BillingService.consume(purchase.getToken())) {
			logDebug("Successfully consumed sku: " + purchase.getSku());
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} else {
			logDebug("Error consuming sku " + purchase.getSku());
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
		}
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		});
	}

	/**
	 * After dispose no listener is called any more.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		mPurchaseListener = null;
		mContext = null;
	}

	/**
	 * Runs the callback on the main thread unless the helper has been disposed by then.
	 */
	void post(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}
}
