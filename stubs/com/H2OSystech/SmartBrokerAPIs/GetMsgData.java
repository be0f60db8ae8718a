// Stand-in for the push broker client's reply holder (a vendor SDK no registry serves).
package com.H2OSystech.SmartBrokerAPIs;

public class GetMsgData {
    /** The message's full text, when the broker has one. */
    public String rtnMsg;
}
