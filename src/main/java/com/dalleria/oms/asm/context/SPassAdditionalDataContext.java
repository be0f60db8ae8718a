package com.dalleria.oms.asm.context;

import com.dalleria.oms.asm.utility.GsonUtil;

public class SPassAdditionalDataContext {
	private String SubjectDN;
	
	public SPassAdditionalDataContext() {
		super();
	}

	public static SPassAdditionalDataContext fromJSON(String strJson) {
		return GsonUtil.gson.fromJson(strJson, SPassAdditionalDataContext.class);
	}

	public String getSubjectDN() {
		return SubjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		SubjectDN = subjectDN;
	}
}
