/*
 * Base class for API calls. It supplies the host that request URLs start from and the identity
 * headers sent with each call, and it makes subclasses give a Volley method code. getHost uses a
 * URL from a file on external storage when one can be read. Otherwise it uses the production host,
 * which is parsed once and kept in a static field shared by all instances.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.zaltator.entities.Id;
import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public abstract class ZaltatorApiRequest
{
    private static final String PRODUCTION_URL_HOST = "https://api.vendor.example";
    /**
     * Added by getParameterizedUrl; a subclass override that does not call super leaves it out.
     */
    private static final String PATH_PREFIX = "api/2";
    protected static final String UNIQUE_USER_TYPE_INSTALLATION_ID = "install_id";
    protected static final String PLATFORM_ANDROID = "android";
    /**
     * Static, so one parsed production host is shared by every request after first use.
     */
    private static Uri URL_HOST;
    protected Context mCtx;

    private static final String DEBUG_URL_PREFIX_CONFIGURATION_FILE_PATH = "zaltator-debug-url-prefix.config";

    public ZaltatorApiRequest(Context ctx)
    {
        mCtx = ctx;

    }

    public Uri getParameterizedUrl()
    {
        return Uri.withAppendedPath(getHost(), PATH_PREFIX);
    }


    public HashMap<String, String> getHeaderParams()
    {
        // A new map on each call, so callers can add entries without affecting later requests.
        HashMap<String, String> params = new HashMap<>();

        //mobile environment - static headers

        params.put("unique-user-id", Id.installationId(mCtx));
        params.put("unique-user-id-type", UNIQUE_USER_TYPE_INSTALLATION_ID);
        params.put("device-id", Id.deviceId(mCtx));
        params.put("app-id", ZaltatorManager.getInstance().getZaltatorAppId(mCtx));
        params.put("platform", PLATFORM_ANDROID);

        return params;
    }

    protected Uri getHost()
    {
        Uri hostUrl;
        // The debug prefix file is read on every call, so it wins even over a cached production host.
        File debugFile = new File(Environment.getExternalStorageDirectory(), DEBUG_URL_PREFIX_CONFIGURATION_FILE_PATH);

        if(debugFile.exists())
        {
            try (BufferedReader reader = new BufferedReader(new FileReader(debugFile)))
            {
                // Only the first line is used, with surrounding whitespace trimmed. This value
                // bypasses URL_HOST and is never cached.
                return Uri.parse(reader.readLine().trim());
            }
            catch (IOException e)
            {
                // After a read error, the production host below is used instead.
                Logger.e("ZaltatorApiRequest", "failed to read the debug url prefix", e);
            }
        }

        if(URL_HOST != null)
        {
            hostUrl = URL_HOST;
        }
        else
        {
            // lazily parse and cache the production host
            URL_HOST = Uri.parse(PRODUCTION_URL_HOST);

            hostUrl = URL_HOST;
        }

        return hostUrl;
    }


    /**
     * Must return a Volley Request.Method constant, since the Volley wrappers pass it straight to
     * Request's constructor.
     */
    public abstract int getMethod();
}
