package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

/**
 * Asks the backend for this app's configuration (GET api/2/config, identified by the headers).
 */
public class GetConfigRequest extends ZaltatorApiRequest
{
    public GetConfigRequest(Context ctx)
    {
        super(ctx);
    }

    @Override
    public Uri getParameterizedUrl()
    {
        return Uri.withAppendedPath(super.getParameterizedUrl(), "config");
    }

    @Override
    public int getMethod()
    {
        return Request.Method.GET;
    }
}
