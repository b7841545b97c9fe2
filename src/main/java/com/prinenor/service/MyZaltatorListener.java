/*
 * Receives ZaltatorSDK callbacks and checks each signed purchase against the public key from
 * resources with Security.verifyPurchase. Verified purchases are passed to the IInAppCallback, and
 * the outcome is sent back through ZaltatorSDK.grantResult. SKUs are mapped to item ids with the
 * shop manager's getKey, and a request to open the native store is handed to that same manager.
 */
package com.prinenor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.prinenor.engine.R;
import com.prinenor.service.util.Security;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;

import org.json.JSONException;
import org.json.JSONObject;

class MyZaltatorListener extends ZaltatorListener {

	private Activity _activity;
	private ZaltatorShopManager _shopManager;
	private IInAppCallback _activityCallback;
	
	public MyZaltatorListener(Activity activity_,
	ZaltatorShopManager shopManager_,
	IInAppCallback activityCallback_) {
		_activity 				= activity_;
		_shopManager 			= shopManager_;
		_activityCallback 		= activityCallback_;	
	}
	
	@Override
    public void onIncomingNotification(Bundle extras) {
        ZaltatorSDK.showNotification(_activity, extras);
    }

    @Override
    public void grantSku(String transactionId, String purchaseData, String dataSignature) {
        // Handle purchaseData and dataSignature here
    	boolean granted = false;
    	// The key is read from a string resource on every call.
    	String base64PublicKey = _activity.getResources().getString(R.string.zaltator_publicKey);
        // If verification fails, everything else is skipped and grantResult is sent with false.
        if (Security.verifyPurchase(base64PublicKey, purchaseData, dataSignature)) {
    		// Security OK.
            try {
            	JSONObject jo 			= new JSONObject(purchaseData);
				String sku 				= jo.getString("productId");
	            jo.getString("purchaseToken");
		        final int itemId 		= _shopManager.getKey(sku);
		        // The grant succeeds only when the SKU maps to an id; an unknown SKU sends no
		        // tracking event, while malformed JSON tracks "storeFailed".
		        if (itemId != -1) {
	                granted = true;
	                _activityCallback.onInAppItemPurchased(itemId);
	                ZaltatorSDK.track(_activity, "storeSuccess");
		        }
			} catch (JSONException e) {
				ZaltatorSDK.track(_activity, "storeFailed");
				e.printStackTrace();
			}
        }
        // grantResult is reached once per call whether or not the grant succeeded.
        ZaltatorSDK.grantResult(transactionId, granted);
    }

    @Override
    public void grantCredits(String transactionId, String purchaseData, String dataSignature) {
        // Handle purchaseData and dataSignature here
    	boolean granted = false;
    	String base64PublicKey = _activity.getResources().getString(R.string.zaltator_publicKey);
        if (Security.verifyPurchase(base64PublicKey, purchaseData, dataSignature)) {
    		// Security OK.
            try {

                JSONObject jo = new JSONObject(purchaseData);
				// The amount comes as a string field. Example: "amount":"50" is granted and
				// reports 50 through onCurrencyRedeemed. Only -1 is treated as no credit.
				int amount = Integer.parseInt(jo.getString("amount"));
                if (amount != -1) {
                	granted = true;
                	_activityCallback.onCurrencyRedeemed(amount);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        ZaltatorSDK.grantResult(transactionId, granted);
    }

	@Override
	public void onZaltatorClosed(Context ctx, ZaltatorExitCodes exitCode, String details) {

		// START_NATIVE_STORE hands off to the shop manager, UNAVAILABLE shows a dialog, and any
		// other exit code is ignored.
		if(exitCode == ZaltatorExitCodes.START_NATIVE_STORE) {
			// Zaltator requested to start the native store
		
			_shopManager.buyItemOnGooglePlay();
			
		} else if(exitCode == ZaltatorExitCodes.UNAVAILABLE)	{
			// Inform the user that the panel is unavailable and suggest a retry
		
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("Please try again in a few seconds")
			.setTitle("Zaltator is unavailable")
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    }
			});
			// The dialog is built on the ctx the SDK passes in, not on _activity, and its only
			// button just dismisses it.
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
}
