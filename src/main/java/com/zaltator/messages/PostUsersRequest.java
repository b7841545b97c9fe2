/*
 * Posts this installation's identity and its type, the native source id and device metadata to the
 * users path under the versioned API prefix. Only the @Expose fields form the JSON body.
 * gcmRegisterId is left for callers to set; while it is null, Gson's default settings leave it out
 * of the JSON.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.entities.Id;
import com.zaltator.entities.Metadata;

public class PostUsersRequest extends ZaltatorApiRequest
{
    public static final int SOURCE_ID_NATIVE = 1;

    @Expose @SerializedName("unique_user_id") public String uniqueUserId;
    @Expose @SerializedName("unique_user_id_type") public String uniqueUserIdType;
    @Expose @SerializedName("source_id") public int sourceId;
    @Expose @SerializedName("metadata") public Metadata metadata;
    @Expose @SerializedName("push_notification_id") public String gcmRegisterId;

    public PostUsersRequest(Context ctx)
    {
        super(ctx);
        // Uses the same installation id that ZaltatorApiRequest sends in the unique-user-id
        // header.
        uniqueUserId = Id.installationId(mCtx);
        uniqueUserIdType = UNIQUE_USER_TYPE_INSTALLATION_ID;
        sourceId = SOURCE_ID_NATIVE;
        metadata = Metadata.getMetadata(ctx, false);
    }

    @Override
    public Uri getParameterizedUrl()
    {
        // Builds on the base URL, so the result is the host, then api/2, then users.
        return Uri.withAppendedPath(super.getParameterizedUrl(), "users");
    }

    @Override
    public int getMethod()
    {
        return Request.Method.POST;
    }
}
