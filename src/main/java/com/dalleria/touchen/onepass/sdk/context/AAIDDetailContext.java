/*
 * Builds a request string from a list of AAIDs: toJSON writes one pair under decoded constant key
 * and value, then puts an array under a second decoded key, holding one single-entry object per
 * AAID. toJSON reads only AAIDList; commandID is kept solely through its own getter and setter.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AAIDDetailContext implements RequestContext {

    private String[] AAIDList;
    private String commandID;

    //gettters
    public String[] getAAIDList() {
        return AAIDList;
    }

    public String getCommandID() {
        return commandID;
    }

    //setters
    public void setAAIDList(String[] AAIDList) {
        this.AAIDList = AAIDList;
    }

    public void setCommandID(String commandID) {
        this.commandID = commandID;
    }

    //Json serilize
    public String toJSON() {
        try{
            JSONObject json = new JSONObject();

            json.put(VerificationMethodDescriptor.decodeString(""), VerificationMethodDescriptor.decodeString(""));

            int array_length = AAIDList.length;
            JSONArray jsarray = new JSONArray();
            JSONObject jo;

            // Array order follows AAIDList: for ["A","B"] the array becomes [{k:"A"},{k:"B"}],
            // where k is the decoded per-entry key.
            for(int i = 0; i < array_length; i++){
                jo = new JSONObject();
                jo.put(VerificationMethodDescriptor.decodeString(""), AAIDList[i]);
                jsarray.put(i, jo);

            }
            json.put(VerificationMethodDescriptor.decodeString(""), jsarray);

            return json.toString();
        } catch (JSONException e) {
            // A JSONException turns into an empty string rather than a thrown error.
            return "";
        }

    }
}
