/*
 * Data carrier for a local authentication failure report: a result code and message, a job,
 * transaction and device identifiers, and a reflect flag, serialized through the shared Gson. The
 * command field starts at the COMMAND_FAILAUTH value and has no setter. A static decodeString
 * helper applies a pairwise character XOR.
 */
package com.dalleria.oms.asm.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class FailAuthContext {
	private final String COMMAND_FAILAUTH = "reportLocalAuthFail";
	
	private int resultCode;
	private String resultMsg;
	private String job;
	/**
	 * Each instance starts with the fixed failure-report command, and no setter can change it.
	 */
	private String command = COMMAND_FAILAUTH;
	private String aaid;
	private String trId;
	private String packageNm;
	private String deviceMac;
	private String reflectFlag;
	
	public String getAaid() {
		return aaid;
	}
	public String getCommand() {
		return command;
	}
	public String getDeviceMac() {
		return deviceMac;
	}
	public String getJob() {
		return job;
	}
	public String getPackageNm() {
		return packageNm;
	}
	public String getReflectFlag() {
		return reflectFlag;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getResultMsg() {
		return resultMsg;
	}
	public String getTrId() {
		return trId;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public void setPackageNm(String packageNm) {
		this.packageNm = packageNm;
	}
	public void setReflectFlag(String reflectFlag) {
		this.reflectFlag = reflectFlag;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	public void setTrId(String trId) {
		this.trId = trId;
	}
	
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
	// Walks the string from the end in pairs: last char XOR 0x0e, the one before it XOR 0x40.
	public static String decodeString(String str){
		int length = str.length();
		char chs[] = new char[length];
        // i steps down from the last index two at a time, with j just before it. For three
        // characters, indices 2 and 0 get XOR 0x0e and index 1 gets XOR 0x40, so with an odd
        // length the first character takes the 0x0e key.
        int i = length - 1;
        while (i >= 0) {
            char ch = str.charAt(i);
            int j = i - 1;
            chs[i] = (char)(ch ^ 0xe);
            // Exits on the odd-length final step, where index i has no partner at j. Because XOR
            // is its own inverse, applying the method twice returns the input.
            if (j < 0) {
                break;
            }
            i -= 2;
            chs[j] = (char)(str.charAt(j) ^ 0x40);
        }
        return new String(chs);
	}
}
