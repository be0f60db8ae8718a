/*
 * Receives FIDO ASM requests as a Bundle, opens the ASM and authenticator databases, installs the
 * authenticator on first use, then builds a per-operation Handler chosen by the request type in
 * the JSON message. Every asynchronous answer leaves through responseToFidoClient, which posts one
 * Message to the handler given to setFidoClientResponseHandler, so that handler must be set before
 * process is called. While an operation runs, its handler calls back into this object to show
 * confirmation or username dialogs, whose buttons post messages back to the current handler, or to
 * send an error status. The ResultReceiver carries dialog results from outside into the current
 * stage of the running handler. getInfo and getRegistrations are separate synchronous paths that
 * return an Intent directly, with no handler messaging.
 */
package com.priretec.fido.sw.asm.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priretec.fido.crypto.AuthenticatorInfoNames;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.api.proc_dialog.ASMAuthenticateHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMDeregisterHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMGetInfoHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMGetRegistrationsHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMOpenSettingsHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMRegisterHandler;
import com.dalleria.oms.asm.command.ASMRequest;
import com.dalleria.oms.asm.command.ASMResponse;
import com.dalleria.oms.asm.context.FailAuthContext;
import com.dalleria.oms.asm.storage.SecureStorageHelper;
import com.dalleria.oms.asm.storage.AsmInstaller;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AsmLogStrings;
import com.dalleria.oms.auth.command.TlvEntry;
import com.dalleria.oms.auth.command.RegisterCmdResp;
import com.dalleria.oms.auth.storage2.AuthDatabase;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ASMProcessorActivity {
	private static final String CLASS_NAME = "ASMProcessorActivity";
	/**
	 * Result code that onReceiveResult treats as a finished dialog; any other code is only logged.
	 * It is public static and not final, so any caller can change the value for all instances.
	 */
	public static int DIALOG_RESULT = 100;

	/**
	 * Target for the single response of an operation; responseToFidoClient sets it to null after
	 * posting, so it must be set again before the next request is processed.
	 */
	private Handler m_handlerFidoClientResponse = null;

	private Context m_context;
	/**
	 * Stays -1 until process stores the caller's code, which is then echoed as Message.what so the
	 * client can match the response to its request.
	 */
	private int m_requestCode = -1;
	AsmDbHelper m_asmDbHelper;
	AuthDatabase m_authDbHelper;
	/**
	 * Static, so it is shared by every instance; process and getInfo overwrite it on each call,
	 * and it is null when the request carries no such array.
	 */
	public static String[] ALLOWED_AAID_LIST;

	/**
	 * Built with a null Handler, so onReceiveResult runs directly on whichever thread delivers the
	 * result instead of being queued on a Looper.
	 */
	private ResultReceiver resultReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			OnePassLogger.d(CLASS_NAME, RegisterCmdResp.decryptString(""), AsmLogStrings.decode(""));
			OnePassLogger.i(CLASS_NAME, RegisterCmdResp.decryptString(""), AsmLogStrings.decode("") + resultCode);
			OnePassLogger.i(CLASS_NAME, RegisterCmdResp.decryptString(""), AsmLogStrings.decode("") + resultData);

			// Only a dialog result is forwarded. Message.what becomes the current stage of a
			// register, authenticate or deregister handler, so that stage runs again with the
			// dialog's data; for any other handler type, what stays 0 from Message.obtain.
			if (resultCode == DIALOG_RESULT) {
				Message message = Message.obtain();
				if (m_handler instanceof ASMRegisterHandler) {
					message.what = ((ASMRegisterHandler) m_handler).getCurrentStage();
				} else if (m_handler instanceof ASMAuthenticateHandler) {
					message.what = ((ASMAuthenticateHandler) m_handler).getCurrentStage();
				} else if (m_handler instanceof ASMDeregisterHandler) {
					message.what = ((ASMDeregisterHandler) m_handler).getCurrentStage();
				}

				// Only the nested "data" bundle is passed on to the handler; the outer result
				// bundle is dropped.
				message.setData(resultData.getBundle("data"));
				if (m_handler != null) {
					m_handler.sendMessage(message);
				} else {
					OnePassLogger.d(CLASS_NAME, RegisterCmdResp.decryptString(""), AsmLogStrings.decode(""));
				}
				// The field is cleared once a dialog result has been forwarded, so
				// getResultReceiver depends on it still being set.
				resultReceiver = null;
			}
			OnePassLogger.d(CLASS_NAME, RegisterCmdResp.decryptString(""), AsmLogStrings.decode(""));
		}
	};

	private Dialog m_dlg_confirm_tc;
	private TextView m_txt_tc;
	private ImageView m_image_tc;

	/**
	 * Index of the chosen username; reset to 0 when the dialog opens, to match the item that is
	 * preselected.
	 */
	private int m_selected_UserName;
	String m_requestType;
	/**
	 * Handler of the operation in progress; dispatchRequest sets it and release clears it. The
	 * dialog buttons and the result receiver send their messages here.
	 */
	Handler m_handler;

	public ASMProcessorActivity() {
		OnePassLogger.d(CLASS_NAME, "ASMProcessorActivity", FailAuthContext.decodeString(""));
		OnePassLogger.i(CLASS_NAME, "ASMProcessorActivity", AuthenticatorInfoNames.decode(""));
		OnePassLogger.i(CLASS_NAME, "ASMProcessorActivity", FailAuthContext.decodeString(""));
		OnePassLogger.d(CLASS_NAME, "ASMProcessorActivity", AuthenticatorInfoNames.decode(""));
	}

	public void setContext(Context context) {
		m_context = context;
	}

	/**
	 * Looks the resource up by name in the context's own package through Resources.getIdentifier,
	 * which returns 0 when no resource has that name; m_context must be set first.
	 */
	public int getResourceId(String pResourceType, String pResourcename) {
		return m_context.getResources().getIdentifier(pResourcename, pResourceType, m_context.getPackageName());
	}

	/**
	 * Sends a response with status code 1, serialized by toJson12, under the "message" key. Like
	 * every response path in this class it uses RESULT_OK, so the outcome is carried only by the
	 * status code inside the JSON.
	 */
	public void returnNormalResponse() {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		ASMResponse response = new ASMResponse();

		response.setStatusCode((short) 1);
		String strResponse = response.toJson12();
		Intent intent = new Intent();
		intent.putExtra("message", strResponse);

		Bundle resultData = new Bundle();
		resultData.putString("message", strResponse);
		responseToFidoClient(resultData, Activity.RESULT_OK);
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Steps run in a fixed order: store the allowed list, request code and context; register the
	 * crypto provider; open the databases; install if needed; dispatch. The provider and databases
	 * are ready before any operation handler is created. If a database cannot be opened, status
	 * 251 is answered and nothing is dispatched.
	 */
	public void process(Bundle request, int requestCode, Context context) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + requestCode);

		ALLOWED_AAID_LIST = request.getStringArray(FailAuthContext.decodeString(""));

		m_requestCode = requestCode;
		m_context = context;

		checkBouncyCastleProvider();

		if (initASM() == true) {
			installAuthenticatorIfNot(m_context);
			dispatchRequest(request);
		} else {
			returnDBErrorResponse();
		}
		OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), FailAuthContext.decodeString(""));
	}

	/**
	 * release runs first, so the current handler and context are gone once the response is posted
	 * and no dialog can be opened for this operation afterwards. The result code is added to the
	 * caller's own bundle under "resultCode" before the bundle is attached to the message.
	 */
	public void responseToFidoClient(Bundle data, int resultCode) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + data);
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + resultCode);
		release();

		Message resultMessage = new Message();
		data.putInt("resultCode", resultCode);
		resultMessage.setData(data);
		resultMessage.what = m_requestCode;
		m_handlerFidoClientResponse.sendMessage(resultMessage);
		m_handlerFidoClientResponse = null;
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	public void setFidoClientResponseHandler(Handler handler) {
		m_handlerFidoClientResponse = handler;
	}

	// -----------------------------------------------------------
	//
	// private functions for inner processing
	//
	// -----------------------------------------------------------
	private void installAuthenticatorIfNot(Context context) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		if (m_authDbHelper.getAuthenticator() != null) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			return;
		}

		AsmInstaller.install(context);
		SecureStorageHelper.storeProtectedRecord(context);

		m_asmDbHelper.initDefaults();
		m_authDbHelper.initDefaults();

		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Both databases are singletons obtained from the current context, and the fields are
	 * overwritten on every call. The method returns false if either instance is null, so callers
	 * must not touch the databases in that case.
	 */
	private boolean initASM() {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		m_asmDbHelper = AsmDbHelper.getInstance(m_context);
		m_authDbHelper = AuthDatabase.getInstance(m_context);

		if ((m_asmDbHelper == null) || (m_authDbHelper == null)) {
			OnePassLogger.w(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			return false;
		}
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		return true;
	}

	/**
	 * The provider is added only when Security.getProvider returns null for the looked-up name, so
	 * later calls skip the addProvider step.
	 */
	private void checkBouncyCastleProvider() {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		if (Security.getProvider("") == null) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			Security.addProvider(new BouncyCastleProvider());
		}
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * The additional info is parsed only when the bundle holds it, and it stays null otherwise. It
	 * is parsed before the request type is checked.
	 */
	private void dispatchRequest(Bundle request) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		String strRequest = request.getString("message");
		String requestType = getRequestType(strRequest);
		AdditionalInfoContext additionalInfo = null;
		if (request.getString("additionalinfo") != null) {
			additionalInfo = AdditionalInfoContext.fromJSON(request.getString("additionalinfo"));
		}

		// A message that does not parse, or that has no request type, gets the status 1 error
		// response, and no handler is created.
		if (requestType == null) {
			OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			returnErrorResponse();
			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			return;
		}

		// Types are matched case-insensitively, so "register" selects the same branch as
		// "Register". GetInfo, GetRegistrations and OpenSettings start by posting empty message 1
		// to the new handler. Register, Authenticate and Deregister instead get the context and
		// additional info and then call startStage.
		if (requestType.equalsIgnoreCase("GetInfo")) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			m_handler = new ASMGetInfoHandler(m_context, strRequest, m_asmDbHelper);
			((ASMGetInfoHandler) m_handler).setActivity(this);
			m_handler.sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("Register")) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			m_handler = new ASMRegisterHandler(this, strRequest, m_asmDbHelper, m_authDbHelper);
			((ASMRegisterHandler) m_handler).setContext(m_context);
			((ASMRegisterHandler) m_handler).setAdditionalInfo(additionalInfo);
			((ASMRegisterHandler) m_handler).startStage();
		} else if (requestType.equalsIgnoreCase("Authenticate")) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			m_handler = new ASMAuthenticateHandler(this, strRequest, m_asmDbHelper, m_authDbHelper);
			((ASMAuthenticateHandler) m_handler).setContext(m_context);
			((ASMAuthenticateHandler) m_handler).setAdditionalInfo(additionalInfo);
			((ASMAuthenticateHandler) m_handler).startStage();
		} else if (requestType.equalsIgnoreCase("Deregister")) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			m_handler = new ASMDeregisterHandler(this, strRequest, m_asmDbHelper, m_authDbHelper);
			((ASMDeregisterHandler) m_handler).setContext(m_context);
			((ASMDeregisterHandler) m_handler).setAdditionalInfo(additionalInfo);
			((ASMDeregisterHandler) m_handler).startStage();
		} else if (requestType.equalsIgnoreCase("GetRegistrations")) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			m_handler = new ASMGetRegistrationsHandler(this, strRequest, m_asmDbHelper);
			((ASMGetRegistrationsHandler) m_handler).setContext(m_context);
			((ASMGetRegistrationsHandler) m_handler).sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("OpenSettings")) {
			OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);
			m_handler = new ASMOpenSettingsHandler(this, strRequest, m_asmDbHelper);
			((ASMOpenSettingsHandler) m_handler).setContext(m_context);
			((ASMOpenSettingsHandler) m_handler).sendEmptyMessage(1);
		} else {
			// An unrecognized type gets the status 1 error response.
			returnErrorResponse();
		}
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Returns null both when ASMRequest.fromJson throws any exception and when it returns null.
	 * dispatchRequest treats either case as an invalid request.
	 */
	private String getRequestType(String strRequest) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strRequest);

		ASMRequest requestObject = null;
		try {
			requestObject = ASMRequest.fromJson(strRequest);
		} catch (Exception e) {
			OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + e.getMessage());
			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			return null;
		}

		if (requestObject != null) {
			String strRequestType = requestObject.getRequestType();

			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
			return strRequestType;
		}

		OnePassLogger.w(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		return null;
	}

	/**
	 * Status 251 is used only when initASM fails.
	 */
	private void returnDBErrorResponse() {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		ASMResponse response = new ASMResponse();

		response.setStatusCode((short) 251);
		String strResponse = response.toJson12();
		Intent intent = new Intent();
		intent.putExtra("message", strResponse);

		Bundle resultData = new Bundle();
		resultData.putString("message", strResponse);
		responseToFidoClient(resultData, Activity.RESULT_OK);
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Same status 1 as returnNormalResponse; the two methods differ only in their log output.
	 */
	private void returnErrorResponse() {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		ASMResponse response = new ASMResponse();

		response.setStatusCode((short) 1);
		String strResponse = response.toJson12();
		Intent intent = new Intent();
		intent.putExtra("message", strResponse);

		Bundle resultData = new Bundle();
		resultData.putString("message", strResponse);
		responseToFidoClient(resultData, Activity.RESULT_OK);
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Only register, authenticate, deregister and get-info handlers have their own release called;
	 * GetRegistrations and OpenSettings handlers are just dropped. The context is cleared too, so
	 * getResourceId and the dialog methods need setContext or process again before they can be
	 * used.
	 */
	private void release() {
		OnePassLogger.d(CLASS_NAME, "release", FailAuthContext.decodeString(""));

		if (m_handler != null) {
			if (m_handler instanceof ASMRegisterHandler) {
				((ASMRegisterHandler) m_handler).release();
			} else if (m_handler instanceof ASMAuthenticateHandler) {
				((ASMAuthenticateHandler) m_handler).release();
			} else if (m_handler instanceof ASMDeregisterHandler) {
				((ASMDeregisterHandler) m_handler).release();
			} else if (m_handler instanceof ASMGetInfoHandler) {
				((ASMGetInfoHandler) m_handler).release();
			}
		}
		m_handler = null;
		m_context = null;

		OnePassLogger.d(CLASS_NAME, "release", AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Public entry points that let operation handlers end the operation with status 1 or with a
	 * chosen status code.
	 */
	public void returnErrorResponseFromHelper() {
		returnErrorResponse();
	}

	public void returnErrorResponseFromHelper(short statusCode) {
		returnErrorResponse(statusCode);
	}

	/**
	 * Writing the receiver into a Parcel and reading it back yields a ResultReceiver that sends
	 * through the original's binder interface. A result sent to the copy, even from another
	 * process, still reaches onReceiveResult above. The parcel is recycled after the copy is read.
	 */
	public ResultReceiver getResultReceiver() {

		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		Parcel parcel = Parcel.obtain();
		resultReceiver.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		return receiverForSending;
	}

	/**
	 * The dialog is not cancelable, so it closes only through its two buttons. Each button posts
	 * message 6 with "userconfirm" set to true (OK) or false (cancel) and then dismisses the
	 * dialog.
	 */
	public void openTransactionContentConfirmDialog(String strContent) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + strContent);

		m_dlg_confirm_tc = new Dialog(m_context, getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		m_dlg_confirm_tc.setTitle(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));

		m_dlg_confirm_tc.setCancelable(false);
		m_dlg_confirm_tc.setContentView(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));

		m_txt_tc = (TextView) m_dlg_confirm_tc.findViewById(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		m_txt_tc.setText(strContent);

		Button btnOk = (Button) m_dlg_confirm_tc.findViewById(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// m_handler is cast to ASMAuthenticateHandler, so this dialog is only usable while
				// an Authenticate operation is running.
				Message message = ((ASMAuthenticateHandler) m_handler).obtainMessage();
				message.what = 6;
				Bundle userConfirm = new Bundle();
				userConfirm.putBoolean("userconfirm", true);
				message.setData(userConfirm);

				((ASMAuthenticateHandler) m_handler).sendMessage(message);
				m_dlg_confirm_tc.dismiss();
			}
		});

		Button btnCancel = (Button) m_dlg_confirm_tc.findViewById(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = ((ASMAuthenticateHandler) m_handler).obtainMessage();
				message.what = 6;
				Bundle userCancel = new Bundle();
				userCancel.putBoolean("userconfirm", false);
				message.setData(userCancel);

				((ASMAuthenticateHandler) m_handler).sendMessage(message);
				m_dlg_confirm_tc.dismiss();
			}
		});

		m_dlg_confirm_tc.show();
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Same layout flow and button messages as the text confirmation dialog, but the content is an
	 * image decoded from the buffer and the ImageView is forced visible.
	 */
	public void openTransactionImageConfirmDialog(byte[] imageBuffer) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		m_dlg_confirm_tc = new Dialog(m_context, getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		m_dlg_confirm_tc.setTitle(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));

		m_dlg_confirm_tc.setCancelable(false);
		m_dlg_confirm_tc.setContentView(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));

		m_image_tc = (ImageView) m_dlg_confirm_tc.findViewById(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		m_image_tc.setImageDrawable(toBitmapDrawable(m_context.getResources(), imageBuffer));
		m_image_tc.setVisibility(View.VISIBLE);

		Button btnOk = (Button) m_dlg_confirm_tc
				.findViewById(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = ((ASMAuthenticateHandler) m_handler).obtainMessage();
				message.what = 6;
				Bundle userConfirm = new Bundle();
				userConfirm.putBoolean("userconfirm", true);
				message.setData(userConfirm);

				((ASMAuthenticateHandler) m_handler).sendMessage(message);
				m_dlg_confirm_tc.dismiss();
			}
		});

		Button btnCancel = (Button) m_dlg_confirm_tc
				.findViewById(getResourceId(FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("")));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = ((ASMAuthenticateHandler) m_handler).obtainMessage();
				message.what = 6;
				Bundle userCancel = new Bundle();
				userCancel.putBoolean("userconfirm", false);
				message.setData(userCancel);

				((ASMAuthenticateHandler) m_handler).sendMessage(message);
				m_dlg_confirm_tc.dismiss();
			}
		});

		m_dlg_confirm_tc.show();
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	/**
	 * Converts the buffer to bitmap drawable.
	 *
	 * @param pRes
	 *            the resources.
	 * @param byteBuffer
	 *            the byte buffer.
	 * @return the bitmap drawable.
	 */
	public static BitmapDrawable toBitmapDrawable(Resources pRes, byte[] byteBuffer) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		// An inSampleSize of 1 decodes the image at full size with no downscaling. BitmapFactory
		// returns null when the bytes are not a decodable image, and the drawable then holds no
		// bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length, options);
		BitmapDrawable bmpDrawable = new BitmapDrawable(pRes, bitmap);
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		return bmpDrawable;
	}

	public void openSelectUserNameDialog(TlvEntry[] entries) {

		OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), FailAuthContext.decodeString(""));

		// Each list label is the entry's key handle bytes decoded with the platform default
		// charset, in the same order as entries. The index sent back therefore points into the
		// caller's array.
		String[] userNameList = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			userNameList[i] = new String(entries[i].getKeyHandle());
		}

		m_selected_UserName = 0;
		AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);

		dlg.setIcon(getResourceId(AuthenticatorInfoNames.decode(""), FailAuthContext.decodeString("")));
		dlg.setTitle(AuthenticatorInfoNames.decode(""));

		dlg.setCancelable(false);
		// Tapping an item only records its index. For example, with three entries, tapping the
		// third stores 2, and OK then sends usernameindex 2.
		dlg.setSingleChoiceItems(userNameList, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_selected_UserName = which;
			}
		});
		// OK posts message 11 with "userconfirm" true and the selected index. Cancel posts message
		// 11 with only "usercancel" true, so the handler must check which key is present.
		// AlertDialog buttons dismiss the dialog on their own, so no explicit dismiss is needed.
		dlg.setPositiveButton(FailAuthContext.decodeString(""), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int i) {
				Message message = ((ASMAuthenticateHandler) m_handler).obtainMessage();
				message.what = 11;
				Bundle userSelectedName = new Bundle();
				userSelectedName.putBoolean("userconfirm", true);
				userSelectedName.putInt("usernameindex", m_selected_UserName);
				message.setData(userSelectedName);

				((ASMAuthenticateHandler) m_handler).sendMessage(message);

				return;
			}
		});
		dlg.setNegativeButton(AuthenticatorInfoNames.decode(""), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Message message = ((ASMAuthenticateHandler) m_handler).obtainMessage();
				message.what = 11;
				Bundle userConfirm = new Bundle();
				userConfirm.putBoolean("usercancel", true);
				message.setData(userConfirm);

				((ASMAuthenticateHandler) m_handler).sendMessage(message);
			}
		});
		dlg.create().show();

		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}

	public void setOnePassMainResponseHandler(Handler handler) {
	}

	/**
	 * Synchronous path: it returns the handler's Intent directly and never posts to the client
	 * response handler. The allowed list is reset to null when the intent lacks the key, and the
	 * result of initASM is not checked.
	 */
	public Intent getInfo(Context context, Intent intent) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		if (intent.hasExtra(FailAuthContext.decodeString(""))) {
			ALLOWED_AAID_LIST = intent.getStringArrayExtra(AuthenticatorInfoNames.decode(""));
		} else {
			ALLOWED_AAID_LIST = null;
		}

		m_context = context;

		initASM();
		
		String strRequest = intent.getStringExtra("message");

		ASMGetInfoHandler handler = new ASMGetInfoHandler(context, strRequest, m_asmDbHelper);

		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		return handler.getInfo();
	}

	/**
	 * Also synchronous. It passes the whole incoming intent to the handler and returns that
	 * handler's Intent, with no request code and no release step.
	 */
	public Intent getRegistrations(Context context, Intent intent) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		m_context = context;

		initASM();

		String strRequest = intent.getStringExtra("message");

		ASMGetRegistrationsHandler handler = new ASMGetRegistrationsHandler(this, strRequest, m_asmDbHelper);
		handler.setContext(context);
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));

		return handler.getRegistrations(intent);

	}

	/**
	 * Sends the given status code instead of a fixed one; it is reached from handlers through
	 * returnErrorResponseFromHelper(short).
	 */
	private void returnErrorResponse(short statusCode) {
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
		OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode("") + statusCode);

		ASMResponse response = new ASMResponse();

		response.setStatusCode(statusCode);
		String strResponse = response.toJson12();
		Intent intent = new Intent();
		intent.putExtra("message", strResponse);

		Bundle resultData = new Bundle();
		resultData.putString("message", strResponse);
		responseToFidoClient(resultData, Activity.RESULT_OK);
		OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), AuthenticatorInfoNames.decode(""));
	}
}
