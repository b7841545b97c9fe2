/*
 * Adapts a GenericZaltatorApiRequest to Volley. The constructor fixes the method and URL and, when
 * configuration allows, sets the retry policy. The header, content-type and body callbacks forward
 * to the wrapped request. parseNetworkResponse decodes the reply bytes using the reply's charset
 * and pairs the text with the status code. Responses are never cached.
 */
package com.zaltator.messages;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Sends a GenericZaltatorApiRequest and delivers the response as its status code and body text,
 * without mapping it to a typed object.
 */
public class GenericVolleyRequest extends Request<GenericZaltatorApiResponse>
{
    /**
     * May be null; deliverResponse then drops the parsed result without notice.
     */
    private Response.Listener<GenericZaltatorApiResponse> mListener;
    /**
     * Volley reads headers and body from this object only when it calls the overrides below, so
     * changes made after construction to those parts still reach the wire.
     */
    private GenericZaltatorApiRequest mGenericZaltatorRequest;

    public GenericVolleyRequest(final Context ctx,
                                final GenericZaltatorApiRequest genericZaltatorRequest,
                                final Response.Listener<GenericZaltatorApiResponse> listener,
                                final Response.ErrorListener errorListener)
    {
        // Method and URL are fixed here; changing the path or host on the wrapped request
        // afterwards does not affect this Volley request.
        super(genericZaltatorRequest.getMethod(), genericZaltatorRequest.getParameterizedUrl().toString(), errorListener);
        mListener = listener;
        mGenericZaltatorRequest = genericZaltatorRequest;

        // set the timeout or leave the default method behaviour
        try
        {
            // All three settings must be present; if any lookup throws, none is applied and
            // Volley's default retry policy stays. Example: 5000 ms, 2 retries and multiplier 1.0
            // give three attempts with timeouts of 5000, 10000 and 20000 ms.
            final int socketTimeoutMs = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_TIMEOUT_MS.toString());
            final int socketMaxRetries = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_MAX_RETRIES.toString());
            final double socketBackoffMult = ConfigurationManager.getInstance().getConfig(ctx).getDouble(ConfigurationManager.Keys.SOCKET_BACKOFF_MULT.toString());
            // Narrowed to float because DefaultRetryPolicy takes a float multiplier.
            setRetryPolicy(new DefaultRetryPolicy(socketTimeoutMs, socketMaxRetries, (float) socketBackoffMult));
        }
        catch (JSONException | ConfigurationManager.ConfigNotFoundException e)
        {
            Logger.w("GenericVolleyRequest", "missing configuration. unable to set retry policy");
        }

        // disable caching for response
        setShouldCache(false);
    }

    @Override
    public HashMap<String, String> getHeaders()
    {
        // The wrapped request builds a new header map on each call.
        return mGenericZaltatorRequest.getHeaderParams();
    }

    @Override
    public String getBodyContentType()
    {
        // Yields the caller's textual type or multipart/form-data, depending on whether
        // attachments were set.
        return mGenericZaltatorRequest.getBodyContentType();
    }

    @Override
    public Priority getPriority()
    {
        // HIGH lets these run ahead of NORMAL-priority requests waiting in the same Volley queue.
        return Priority.HIGH;
    }

    @Override
    public byte[] getBody()
    {
        // The wrapped request builds the bytes fresh on each call, so attached files are read from
        // disk again each time Volley asks.
        return mGenericZaltatorRequest.getBody();
    }

    @Override
    protected void deliverResponse(GenericZaltatorApiResponse response)
    {
        if (mListener != null)
        {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<GenericZaltatorApiResponse> parseNetworkResponse(NetworkResponse response)
    {
        GenericZaltatorApiResponse genericResponse = null;
        String jsonString;
        Response<GenericZaltatorApiResponse> res;

        try
        {
            // The charset comes from the Content-Type header; HttpHeaderParser falls back to
            // ISO-8859-1 when none is named.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // The status code is kept next to the text so listeners can branch on it without
            // parsing the body.
            genericResponse = new GenericZaltatorApiResponse(response.statusCode, jsonString);

            Logger.v("GenericVolleyRequest", String.format("json received. status: %d. msg: %s", response.statusCode, jsonString));

            res = Response.success(genericResponse, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.e("GenericVolleyRequest", "error while parsing response", e);
            res = Response.error(new ParseError(e));
        }
        catch (JsonSyntaxException e)
        {
            Logger.e("GenericVolleyRequest", ":error while parsing response", e);
            res = Response.error(new ParseError(e));
        }

        return res;
    }
}
