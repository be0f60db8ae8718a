/*
 * Holds one SubjectDN string and fills it from JSON through the shared GsonHolder.GSON instance;
 * the class parses but offers no serializer.
 */
package com.dalleria.oms.asm.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class SPassAdditionalDataContext {
	private String SubjectDN;
	
	public SPassAdditionalDataContext() {
		super();
	}

	public static SPassAdditionalDataContext fromJSON(String strJson) {
		return GsonHolder.GSON.fromJson(strJson, SPassAdditionalDataContext.class);
	}

	public String getSubjectDN() {
		return SubjectDN;
	}

	/**
	 * Java names are case-sensitive, so the lowercase parameter is assigned to the capitalized
	 * field without needing this.
	 */
	public void setSubjectDN(String subjectDN) {
		SubjectDN = subjectDN;
	}
}
