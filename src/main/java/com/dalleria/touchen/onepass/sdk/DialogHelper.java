package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.priretec.fido.uaf.application.SendUAFResponse;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.dalleria.touchen.onepass.sdk.common.CustomDialogBuilder;

public class DialogHelper {
	/**
	 * 에러메시지 팝업을 출력한다.
	 * @param act 에러메시지를 출력할 화면
	 * @param title 팝업 타이틀 메시지
	 * @param msg 팝업 메시지
	 */
	public static void showAlert(Activity act, String title, String msg) {
		AlertDialog.Builder builder = new CustomDialogBuilder(act);
		builder.setTitle(title).setMessage(msg).setPositiveButton(MetadataStatement.revealString(""), new ActivityCloseListener(act));
		builder.create().show();
	}

	/**
	 * 에러메시지 팝업을 출력한다.
	 * @param ctx 에러메시지를 출력할 Context
	 * @param title 팝업 타이틀 메시지
	 * @param msg 팝업 메시지
	 */
	public static void showAlert(Context ctx, String title, String msg) {
		AlertDialog.Builder builder = new CustomDialogBuilder(ctx);
		builder.setTitle(title).setMessage(msg).setPositiveButton(SendUAFResponse.restoreString(""), new NoOpClickListener());
		builder.create().show();
	}

}
