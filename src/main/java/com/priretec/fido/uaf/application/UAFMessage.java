package com.priretec.fido.uaf.application;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class UAFMessage {

    private String uafProtocolMessage;
    private Object additionalData;

    /**
     * UAFMessage 의 자리값을 리턴한다.
     * @return uafProtocolMessage
     */
    public String getUafProtocolMessage() {
        return uafProtocolMessage;
    }

    /**
     * 파라미터 uafProtocolMessage를 UAFMessage의 멤버변수에 설정한다.
     * @param uafProtocolMessage
     */
    public void setUafProtocolMessage(String uafProtocolMessage) {
        this.uafProtocolMessage = uafProtocolMessage;
    }

    /**
     * UAFMessage 의 자리값을 리턴한다.
     * @return additionalData
     */
    public Object getAdditionalData() {
        return additionalData;
    }

    /**
     * 파라미터 additionalData를 UAFMessage의 멤버변수에 설정한다.
     * @param additionalData
     */
    public void setAdditionalData(Object additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * json 문자열로 변환하여 리턴한다.
     * @return
     */
    public String toJson() {
        return GsonHolder.GSON.toJson(this);
    }

    /**
     * 파라미터 jsonString를 UAFMessage 객체로 변환하여 리턴한다.
     * @param jsonString
     * @return
     */
    public static UAFMessage fromJson(String jsonString) {
        return GsonHolder.GSON.fromJson(jsonString, UAFMessage.class);
    }
}
