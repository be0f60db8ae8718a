package com.dalleria.touchen.onepass.sdk;

import android.os.Handler;

/**
 * <p>
 * Pairs a handler with the message code to send to it.
 * </p>
 *
 */
class MessageTarget {

    Handler handler = null;

    int messageWhat = 0;

    public MessageTarget(Handler handler, int messageWhat)
    {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }
}
