/*
 * Shows a text payload from the starting Intent in a scrollable view, then reports the user's
 * choice back through a ResultReceiver taken from the same Intent. onCreate reads the request code
 * and receiver, wires two buttons to onClick, and calls readPayload. readPayload base64url-decodes
 * either a single string extra or an array of strings, and urlDecode then URL-decodes the text
 * with a charset named in the Intent. If no text results, an error is reported at once; otherwise
 * a button press reports the result. The activity is finished in sendResult, after the bundle has
 * been sent to the receiver.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.tokenmanager.CertificateUtil;

import java.net.URLDecoder;

public class OPPlainViewActivity extends Activity implements View.OnClickListener {
	private static final String EMPTY_STRING = "";
	/**
	 * Read from the Intent in onCreate and used without a check in sendResult, so the starting
	 * Intent must carry this extra.
	 */
	private ResultReceiver resultReceiver = null;
	/**
	 * Stays 0 when the Intent has no such extra.
	 */
	private int requestCode = 0;

	/**
	 * Back does nothing, so the screen closes only through sendResult: after a button press, or
	 * when the payload cannot be read.
	 */
	@Override
	public void onBackPressed() {
		// back key action is disabled
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		OnePassLogger
				.i("",
						CertificateUtil.unscramble(""),
						StatusCode.getLabel("") + id);

		int responseCode;
		String responseMessage;

		// Only the button whose resource id matches this lookup gets code 1200; any other clicked
		// view, here the second button, gets code 3 with the error text looked up for 3.
		if (id == RaonUtil.getResourceID(CertificateUtil.unscramble(""),
				StatusCode.getLabel(""), this)) {
			responseCode = 1200;
			responseMessage = CertificateUtil.unscramble("");
		} else {
			responseCode = 3;
			responseMessage = RaonResultCode.getErrorMessage(
					3, this);
		}

		this.sendResult(responseCode, responseMessage);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnePassLogger.d("",
				StatusCode.getLabel(""),
				CertificateUtil.unscramble(""));

		setContentView(RaonUtil.getResourceID(StatusCode.getLabel(""),
				CertificateUtil.unscramble(""), this));

		requestCode = getIntent().getIntExtra(StatusCode.getLabel(""), 0);
		resultReceiver = getIntent().getParcelableExtra(CertificateUtil.unscramble(""));

		TextView textView = (TextView) findViewById(RaonUtil.getResourceID(StatusCode.getLabel(""),
				CertificateUtil.unscramble(""), this));
		// Lets a payload longer than the view scroll instead of being cut off.
		textView.setMovementMethod(new ScrollingMovementMethod());

		((Button) findViewById(RaonUtil.getResourceID(StatusCode.getLabel(""),
				CertificateUtil.unscramble(""), this)))
				.setOnClickListener(this);
		((Button) findViewById(RaonUtil.getResourceID(StatusCode.getLabel(""),
				CertificateUtil.unscramble(""), this)))
				.setOnClickListener(this);
		
		String decodeString = readPayload();

		// Null and empty are treated alike and report 6069. The return skips setText, and
		// sendResult has already called finish, so the activity closes without showing anything.
		if (decodeString == null || decodeString.isEmpty()) {
			this.sendResult(6069, StatusCode.getLabel(""));
			OnePassLogger
					.d("",
							CertificateUtil.unscramble(""),
							StatusCode.getLabel(""));
			return;
		}

		textView.setText(decodeString);

		OnePassLogger.d("",
				CertificateUtil.unscramble(""),
				StatusCode.getLabel(""));
	}

	private String readPayload() {
		OnePassLogger.d("",
				StatusCode.getLabel(""),
				CertificateUtil.unscramble(""));

		Intent intent = getIntent();
		// The single string wins: the array extra is used only when the string extra is absent.
		String payload = intent.getStringExtra(EMPTY_STRING);
		String[] payloadArr = intent.getStringArrayExtra(EMPTY_STRING);
		String charSet = intent.getStringExtra(StatusCode.getLabel(""));
		String decodeString;

		if (payload != null) {
			// Decoding runs in this order: base64url to bytes, bytes to a String, then URL
			// decoding in urlDecode.
			byte[] decodedBytes = Base64Wrapper.decodeUrlSafeFromString(payload);
			try {
				decodeString = urlDecode(new String(decodedBytes, ""), charSet);
			} catch (Exception e) {
				OnePassLogger.e(
						"",
						CertificateUtil.unscramble(""),
						StatusCode.getLabel("") + e.getMessage());
				OnePassLogger.d(
						"",
						CertificateUtil.unscramble(""),
						StatusCode.getLabel(""));
				// Any decoding exception becomes null, which onCreate turns into result 6069.
				return null;
			}
		} else if (payloadArr != null) {
			// An empty array leaves this empty, and only that empty text reaches urlDecode.
			String encodedString = EMPTY_STRING;
			try {
				// join the decoded parts, each followed by a separator
				for (int i = 0; i < payloadArr.length; i++) {
					encodedString = encodedString + new String(Base64Wrapper
							.decodeUrlSafeFromString(payloadArr[i]), "");

					encodedString = encodedString
							+ CertificateUtil.unscramble("");
				}
				// URL decoding runs once over the joined text, not once per part, so an escape
				// split across two parts still decodes.
				decodeString = urlDecode(encodedString, charSet);
			} catch (Exception e) {
				OnePassLogger.e(
						"",
						StatusCode.getLabel(""),
						CertificateUtil.unscramble("") + e.getMessage());
				OnePassLogger.d(
						"",
						StatusCode.getLabel(""),
						CertificateUtil.unscramble(""));
				return null;
			}
		} else {
			OnePassLogger
					.w("",
							StatusCode.getLabel(""),
							CertificateUtil.unscramble(""));
			OnePassLogger.d(
					"",
					StatusCode.getLabel(""),
					CertificateUtil.unscramble(""));
			return null;
		}

		OnePassLogger.d("",
				StatusCode.getLabel(""),
				CertificateUtil.unscramble(""));
		return decodeString;
	}

	/**
	 * Decodes with URLDecoder using charSet, splits the result on a separator, and re-joins the
	 * pieces with a separator after each one, so the output ends with a separator. String.split
	 * drops trailing empty pieces, so separators at the end collapse into one.
	 */
	private String urlDecode(String originalString, String charSet) {
		OnePassLogger.d("",
				StatusCode.getLabel(""),
				CertificateUtil.unscramble(""));

		String encodedString = EMPTY_STRING;
		try {
			// An unsupported charset name or a malformed % escape makes URLDecoder throw before
			// the loop runs.
			String[] tempString = URLDecoder
					.decode(originalString, charSet).split(StatusCode.getLabel(""));

			for (String decodeString: tempString) {
				encodedString = encodedString + decodeString;
				encodedString = encodedString + CertificateUtil.unscramble("");
			}
		} catch (Exception e) {
			OnePassLogger.e("",
					StatusCode.getLabel(""), CertificateUtil.unscramble("") + e.getMessage());
			OnePassLogger.e("",
					StatusCode.getLabel(""), CertificateUtil.unscramble("") + charSet);
			OnePassLogger.e("",
					StatusCode.getLabel(""), CertificateUtil.unscramble("") + originalString);

			OnePassLogger.d("",
					StatusCode.getLabel(""), CertificateUtil.unscramble(""));

			// This is reached only when decode has thrown, so nothing has been appended yet and
			// the result is empty; onCreate then reports 6069.
			return encodedString;
		}

		OnePassLogger.d("",
				StatusCode.getLabel(""),
				CertificateUtil.unscramble(""));

		return encodedString;
	}

	private void sendResult(int responseCode, String responseMessage) {
		OnePassLogger
				.d("",
						CertificateUtil.unscramble(""),
						StatusCode.getLabel(""));

		OnePassLogger.i("",
				CertificateUtil.unscramble(""),
				StatusCode.getLabel("") + responseCode);
		OnePassLogger.i("",
				CertificateUtil.unscramble(""),
				StatusCode.getLabel("") + responseMessage);

		Bundle resultData = new Bundle();
		resultData.putInt(EMPTY_STRING, responseCode);
		resultData.putString(EMPTY_STRING, responseMessage);
		resultData.putInt(EMPTY_STRING, -1);

		Message resultMsg = new Message();
		resultMsg.setData(resultData);
		resultMsg.what = requestCode;
		
		// The bundle goes to the caller with result code -1. finish only schedules the close, so
		// the log after it still runs.
		resultReceiver.send(-1, resultData);
		finish();
		
		OnePassLogger
				.d("",
						CertificateUtil.unscramble(""),
						StatusCode.getLabel(""));
	}
}
