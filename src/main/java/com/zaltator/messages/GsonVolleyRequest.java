/*
 * Sends a ZaltatorApiRequest as JSON through Volley and turns the JSON reply into an instance of
 * the output type T. The outgoing body is written as type R by a Gson that keeps only @Expose
 * fields. The reply is read by an unrestricted Gson. The constructor takes the method and URL from
 * the request object, sets the retry policy from configuration when present, disables caching, and
 * gives the request HIGH priority.
 */
package com.zaltator.messages;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

public class GsonVolleyRequest<R, T> extends Request<T>
{
    /**
     * Used only to encode the outgoing body; replies are decoded with the charset from their
     * headers.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Protected, so subclasses can reach both Gson instances; they are used on every getBody and
     * parseNetworkResponse call.
     */
    protected Gson mGsonSender;
    protected Gson mGsonReceiver;
    private Response.Listener<T> mListener;
    /**
     * Gson chooses the fields to write from this type, not from mObject's runtime class.
     */
    private Class<R> mInputType;
    private Class<T> mOutputType;
    private ZaltatorApiRequest mObject;

    public GsonVolleyRequest(Context ctx, ZaltatorApiRequest postObject, Class<R> inputType, Class<T> outputType, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        super(postObject.getMethod(), postObject.getParameterizedUrl().toString(), errorListener);
        mListener = listener;
        mInputType = inputType;
        mOutputType = outputType;
        mObject = postObject;

        GsonBuilder builder = new GsonBuilder();
        // With this filter only @Expose fields are written, so mCtx and other unannotated fields
        // of the request object stay out of the JSON.
        builder.excludeFieldsWithoutExposeAnnotation();
        mGsonSender = builder.create();
        // No Expose filter here, so every field of T that matches a key in the reply is filled.
        mGsonReceiver = new Gson();

        // set the timeout or leave the default method behaviour
        try
        {
            // If any of the three settings is missing, Volley's default retry policy is kept.
            final int socketTimeoutMs = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_TIMEOUT_MS.toString());
            final int socketMaxRetries = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_MAX_RETRIES.toString());
            final double socketBackoffMult = ConfigurationManager.getInstance().getConfig(ctx).getDouble(ConfigurationManager.Keys.SOCKET_BACKOFF_MULT.toString());
            setRetryPolicy(new DefaultRetryPolicy(socketTimeoutMs, socketMaxRetries, (float) socketBackoffMult));
        }
        catch (JSONException | ConfigurationManager.ConfigNotFoundException e)
        {
            Logger.w("GsonVolleyRequest", "missing configuration. unable to set retry policy");
        }

        // disable caching for response
        setShouldCache(false);
    }

    @Override
    public HashMap<String, String> getHeaders()
    {
        // ZaltatorApiRequest builds these identity headers afresh on each call.
        return mObject.getHeaderParams();
    }

    @Override
    public String getBodyContentType()
    {
        // Always JSON, matching what getBody produces.
        return "application/json";
    }

    @Override
    public Priority getPriority()
    {
        return Priority.HIGH;
    }

    @Override
    public byte[] getBody()
    {
        // Serialized on each call, so the body shows the object's fields as they are at send time.
        // Example: a PostUsersRequest with R set to PostUsersRequest.class yields keys such as
        // unique_user_id and source_id from its @SerializedName values.
        final String json = mGsonSender.toJson(mObject, mInputType);
        Logger.v("GsonVolleyRequest", String.format("json built. url: %s. body: %s", getUrl(), json));
        byte[] response = null;
        try
        {
            response = json.getBytes(PROTOCOL_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            // Only logged; the body is then null.
            Logger.w("GsonVolleyRequest", "Unsupported Encoding while trying to get the bytes using " + PROTOCOL_CHARSET);
        }

        return response;
    }

    @Override
    protected void deliverResponse(T response)
    {
        if (mListener != null)
        {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        T gsonResponse = null;
        String jsonString;
        Response<T> res;

        try
        {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Gson returns null for an empty body, and that null is delivered as a successful
            // result.
            gsonResponse = mGsonReceiver.fromJson(jsonString, mOutputType);

            Logger.v("GsonVolleyRequest", String.format("json received. status: %d. %s: %s", response.statusCode, mOutputType.getName(), jsonString));

            res = Response.success(gsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.e("GsonVolleyRequest", "error while parsing response", e);
            res = Response.error(new ParseError(e));
        }
        catch (JsonSyntaxException e)
        {
            // Malformed JSON, or JSON whose shape does not fit T, reaches the error listener as a
            // ParseError.
            Logger.e("GsonVolleyRequest", "error while parsing response", e);
            res = Response.error(new ParseError(e));
        }

        return res;
    }

}
