/*
 * Describes one API call by HTTP method and a path directly under the host. The JSON body is sent
 * either alone or, once attachments are set, as the first part of a multipart/form-data body with
 * one further part per file. The constructor maps the nested HttpMethod codes to Volley's
 * constants. getBody and getBodyContentType choose the format from whether attachments are
 * present, so both setters should run before Volley reads them. The multipart body is built in
 * memory, and each file is streamed from disk in 4096-byte chunks.
 */
package com.zaltator.messages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.zaltator.managers.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates a generic zaltator request.
 * Supports textual-only body as well as file attachments (which require multi part)
 */
public class GenericZaltatorApiRequest extends ZaltatorApiRequest
{
    /**
     * Encodes the JSON text and is also declared as its charset in the multipart part header.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * The receiver splits the body at each occurrence of this value, so it must not appear inside
     * any part's content; getBodyContentType advertises the same value.
     */
    private static final String BOUNDARY = "*T7891S*";
    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";
    private static final int BUFFER_SIZE = 4096;
    /**
     * Form field name and filename given to the JSON part of a multipart body.
     */
    private static final String TEXTUAL_FILE_PART = "body";
    /**
     * Null means a text-only body. setAttachments stores null for an empty list, so this single
     * null check decides the format.
     */
    private List<FilePart> mFilesToAttach;
    private JSONObject mTextualBody;
    private int mHttpMethod;
    private String mPath;
    /**
     * Null until setTextualBody runs. It then becomes the whole Content-Type of a text-only body,
     * or the type of the JSON part in a multipart one.
     */
    private String mTextualBodyContentType;

    public GenericZaltatorApiRequest(final Context ctx, final int method, final String path)
    {
        super(ctx);
        mFilesToAttach = null;

        // Translates the public codes to Volley's. A code outside these cases leaves mHttpMethod
        // at the int default 0, which Volley treats as GET.
        switch(method)
        {
            case HttpMethod.DELETE:
                mHttpMethod = Request.Method.DELETE;
                break;
            case HttpMethod.GET:
                mHttpMethod = Request.Method.GET;
                break;
            case HttpMethod.HEAD:
                mHttpMethod = Request.Method.HEAD;
                break;
            case HttpMethod.OPTIONS:
                mHttpMethod = Request.Method.OPTIONS;
                break;
            case HttpMethod.PATCH:
                mHttpMethod = Request.Method.PATCH;
                break;
            case HttpMethod.POST:
                mHttpMethod = Request.Method.POST;
                break;
            case HttpMethod.PUT:
                mHttpMethod = Request.Method.PUT;
                break;
            case HttpMethod.TRACE:
                mHttpMethod = Request.Method.TRACE;
                break;
        }

        mPath = path;
        // Starts as an empty object, so a request without setTextualBody sends {} as its JSON.
        mTextualBody = new JSONObject();
    }

    public void setTextualBody(final JSONObject body, String contentType)
    {
        // Kept by reference, so edits to the object before getBody runs end up in the body.
        mTextualBody = body;
        mTextualBodyContentType = contentType;
    }

    public JSONObject getTextualBody()
    {
        return mTextualBody;
    }

    public void setAttachments(final List<FilePart> filesToAttach)
    {
        // Example: both null and an empty list store null, which gives a text-only body.
        if(filesToAttach != null && filesToAttach.size() > 0)
        {
            mFilesToAttach = filesToAttach;
        }
        else
        {
            mFilesToAttach = null;
        }
    }

    @Override
    public Uri getParameterizedUrl()
    {
        // The path goes directly under the host, with no PATH_PREFIX, unlike the base
        // getParameterizedUrl.
        return Uri.withAppendedPath(getHost(), mPath);
    }

    @Override
    public int getMethod()
    {
        return mHttpMethod;
    }

    public String getBodyContentType()
    {
        // Example: with two FileParts set, this returns multipart/form-data; boundary= followed by
        // BOUNDARY, and the textual content type is ignored.
        return (mFilesToAttach == null) ? mTextualBodyContentType : String.format("multipart/form-data; boundary=%s", BOUNDARY);
    }

    public byte[] getBody()
    {
        byte[] body;

        if(mFilesToAttach == null)
        {
            Logger.v("GenericZaltatorApiRequest", "building text only generic request");
            body = getTextOnlyBody();
        }
        else
        {
            Logger.v("GenericZaltatorApiRequest", "building multipart generic request");
            body = getMultipartBody();
        }

        return body;
    }

    private byte[] getTextOnlyBody()
    {
        byte[] body = null;
        // JSONObject.toString produces compact JSON with no added whitespace.
        String bodyStr = mTextualBody.toString();
        try
        {
            body = bodyStr.getBytes(PROTOCOL_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.e("GenericZaltatorApiRequest", String.format("Unsupported Encoding while trying to get the bytes using %s", PROTOCOL_CHARSET), e);
        }
        return body;
    }

    /**
     * Returns null on any I/O failure, including a file that cannot be opened, so no partial body
     * is returned.
     */
    private byte[] getMultipartBody()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream requestDataOutputStream = new DataOutputStream(bos);

        try
        {
            // The JSON part is written first, then each file in list order.
            addTextualPart(requestDataOutputStream);

            for(final FilePart filepart : mFilesToAttach)
            {
                addFilePart(requestDataOutputStream, filepart);
            }

            // BOUNDARY with a trailing -- marks the end of the whole multipart body.
            requestDataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            requestDataOutputStream.flush();
        }
        catch (IOException e)
        {
            Logger.e("GenericZaltatorApiRequest", "failed to build a multipart body", e);
            // The finally block below still closes the stream before this null is returned.
            return null;
        }
        finally
        {
            try
            {
                // Closing a stream over a ByteArrayOutputStream has no effect on it, so bos can
                // still be read below.
                requestDataOutputStream.close();
            }
            catch (IOException e)
            {
            }
        }

        return bos.toByteArray();
    }

    private void addTextualPart(final DataOutputStream requestDataOutputStream) throws IOException
    {
        // Each part begins with -- and BOUNDARY on their own line, followed by its headers, a
        // blank line, and then the content.
        requestDataOutputStream.writeBytes(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, LINE_END));
        requestDataOutputStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", TEXTUAL_FILE_PART, TEXTUAL_FILE_PART, LINE_END));
        requestDataOutputStream.writeBytes(String.format("Content-Type: %s; charset=%s%s", mTextualBodyContentType,PROTOCOL_CHARSET, LINE_END));
        // This blank line separates the part headers from the content.
        requestDataOutputStream.writeBytes(LINE_END);
        // write is used here rather than writeBytes because writeBytes keeps only the low byte of
        // each char and would corrupt non-ASCII JSON.
        requestDataOutputStream.write(mTextualBody.toString().getBytes(PROTOCOL_CHARSET));
        requestDataOutputStream.writeBytes(LINE_END);
    }

    private void addFilePart(final DataOutputStream requestDataOutputStream, final FilePart filepart) throws IOException
    {
        requestDataOutputStream.writeBytes(String.format("%s%s%s", TWO_HYPHENS, BOUNDARY, LINE_END));
        // The file name is encoded as UTF-8 for the same reason and serves as both field name and
        // filename.
        requestDataOutputStream.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", filepart.fileName, filepart.fileName, LINE_END).getBytes(PROTOCOL_CHARSET));
        requestDataOutputStream.writeBytes(String.format("Content-Type: %s%s", filepart.mimeType, LINE_END));
        requestDataOutputStream.writeBytes(LINE_END);

        // read the file
        FileInputStream inputStream = new FileInputStream(filepart.uri.getPath());

        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead; // Number of bytes read in to the buffer

            // read returns -1 at end of file; only bytesRead bytes are copied, so the last short
            // chunk carries no stale buffer content.
            while ((bytesRead = inputStream.read(buffer)) != -1)
                requestDataOutputStream.write(buffer, 0, bytesRead); // Write the file to the output stream in chunks
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
            }
        }

        // Ends the file content before the next boundary line.
        requestDataOutputStream.writeBytes(LINE_END);
    }

    /**
     * Callers fill these fields directly. uri.getPath() must name a readable local file, because
     * addFilePart opens it with FileInputStream.
     */
    public static class FilePart
    {
        public String mimeType;
        public String fileName;
        public Uri uri;
    }

    /**
     * Caller-facing method codes, translated to Volley's constants in the constructor.
     */
    public interface HttpMethod
    {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }
}
