/*
 * Carries an offer's state, offeree id, attribution method and referrer as Gson-exposed fields,
 * and takes the offer id into the URL path.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reports an offer's state for this installation with a PUT to api/2/offers/<offer id>.
 */
public class PutOffersRequest extends ZaltatorApiRequest
{
    @Expose @SerializedName("state") public int state;
    @Expose @SerializedName("offeree_id") public String offeree_id;
    @Expose @SerializedName("attribution_method") public int attributionMethod;
    @Expose @SerializedName("referrer") public String referrer;
    /**
     * This field has no Gson annotations; it only supplies the path segment.
     */
    private String mOfferId;

    public PutOffersRequest(Context ctx, String offerId)
    {
        super(ctx);
        mOfferId = offerId;
    }

    @Override
    public Uri getParameterizedUrl()
    {
        // appendPath encodes the segment, so an offer id "a b" becomes offers/a%20b after the base
        // path.
        return super.getParameterizedUrl().buildUpon().appendPath("offers").appendPath(mOfferId).build();
    }

    @Override
    public int getMethod()
    {
        return Request.Method.PUT;
    }
}
