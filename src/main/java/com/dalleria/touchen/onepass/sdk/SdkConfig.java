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

}
