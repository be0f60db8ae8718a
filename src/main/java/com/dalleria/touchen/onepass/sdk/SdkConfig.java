package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.os.Handler;

public class SdkConfig {
	public String key;
	public String tag;
	public Handler handler;
	public Context context;
	
	public void setKey(final String key) {
		this.key = key;
	}

	public void setTag(final String tag) {
		this.tag = tag;
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	/** The transaction the job belongs to; kept as the job's key. */
	public void setTransactionId(final String transactionId) {
		this.key = transactionId;
	}

	/** The request data the job was started with; kept as the job's tag. */
	public void setRequestData(final String requestData) {
		this.tag = requestData;
	}

}
