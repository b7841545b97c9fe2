package com.zaltator.messages;

/**
 * A generic request's answer: its HTTP status and body text.
 */
public class GenericZaltatorApiResponse
{
    public final int status;
    public final String text;

    public GenericZaltatorApiResponse(int status, String text)
    {
        this.status = status;
        this.text = text;
    }
}
