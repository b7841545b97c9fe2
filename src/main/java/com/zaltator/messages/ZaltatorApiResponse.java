package com.zaltator.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's answer to offers and users requests: the notifications waiting for this user.
 */
public class ZaltatorApiResponse
{
    public List<Notification> notifications = new ArrayList<>();

    /**
     * A notification opens the flow page at its relative path.
     */
    public static class Notification
    {
        public String path;
    }
}
