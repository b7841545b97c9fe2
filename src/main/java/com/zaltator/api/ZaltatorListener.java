package com.zaltator.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaltator.managers.Logger;

/**
 * Subclasses must implement grantSku, grantCredits and onIncomingNotification. onZaltatorClosed and
 * generateDeveloperPayload have default behaviour and may be overridden.
 */
public abstract class ZaltatorListener {

    /**
     * The enumeration represents possible exit codes of the Zaltator SDK.
     */
    public enum ZaltatorExitCodes {

        OK(1),
        UNAVAILABLE(2),
        START_NATIVE_STORE(3), // fallback to native store
        GO_TO_GAME_SHOP(4);

        private int value;

        ZaltatorExitCodes(int value) {
            this.value = value;
        }
    }

    /**
     * This callback is triggered whenever Zaltator SDK has finished handling the user's request to either start the flow, or exit the flow.
     * By default, an "unavailable" dialog is shown when the exit code is UNAVAILABLE.
     *
     * The 'context' object is passed back with the callback.
     *
     * @param exitCode - enumeration of possible exit codes
     * @param skuId - SKU id for which the flow was launched inside Zaltator SDK, or null if not applicable.
     */
    public void onZaltatorClosed(Context context, ZaltatorExitCodes exitCode, String skuId) {
        // Any failure while building or showing the dialog is logged and swallowed, so this
        // callback never throws back into the SDK's posted runnable.
        try {
            if (exitCode == ZaltatorExitCodes.UNAVAILABLE) {
                // The dialog is built on the context passed in, so that context must be able to
                // show a window. handleActivityResult passes through the context it received.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Please try again in a few seconds")
                        .setTitle("Zaltator is unavailable");


// Add the buttons
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

// Create the AlertDialog
                AlertDialog dialog = builder.create();
                // Only UNAVAILABLE shows UI. Every other exit code returns without doing anything.
                dialog.show();
            }
        } catch (Exception e){
            Logger.e(ZaltatorListener.class.getSimpleName(), "exception in showDialog", e);
        }
    }

    /**
     * This callback is called whenever an SKU is bought by the user.
     *
     * @param transactionId - the callback id that ZaltatorSDK.grantResult answers.
     * @param purchaseData - the purchase's JSON data.
     * @param dataSignature - the signature of purchaseData.
     */
    public abstract void grantSku(String transactionId, String purchaseData, String dataSignature);

    /**
     * This callback is called whenever a sum is bought by the user.
     *
     * @param transactionId - the callback id that ZaltatorSDK.grantResult answers.
     * @param purchaseData - the purchase's JSON data, with the sum of credits as "amount".
     * @param dataSignature - the signature of purchaseData.
     */
    public abstract void grantCredits(String transactionId, String purchaseData, String dataSignature);

    /**
     * Called when a notification arrives for the game.
     *
     * @param extras
     */
    public abstract void onIncomingNotification(Bundle extras);

    /**
     * Provides the game with the way to generate a 'Developer Payload'.
     * By default, an empty payload is set.
     */
    public void generateDeveloperPayload(String callbackId) {
        // This answers the pending callbackId at once with an empty payload, so the flow waiting
        // on it can continue. Overrides must also call setDeveloperPayload with the same
        // callbackId.
        ZaltatorSDK.setDeveloperPayload(callbackId, "");
    }
}
