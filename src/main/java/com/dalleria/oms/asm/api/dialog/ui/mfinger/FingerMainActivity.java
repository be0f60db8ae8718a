/*
 * Runs one fingerprint check for a caller that supplies a request code, a ResultReceiver and
 * on-screen text in the launching Intent, then sends back one result. onCreate checks the device
 * and keystore, and may swap the key alias. It then calls doProcess, which calls startAuth.
 * startAuth prepares an HmacSHA256 Mac over a key that needs user authentication, creating the key
 * when initCipher finds none. It then shows FingerprintAuthenticationDialogFragment with that Mac
 * as its CryptoObject. The dialog callbacks and error reporters put a "resultCode", plus the MAC
 * bytes on success, in a "data" bundle and hand it to doFinish, which sends it and closes the
 * activity.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priretec.fido.tlv.AuthMessage;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.sw.asm.api.ASMSuperProcessorActivity;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.OMSFingerPrintManager;
import com.dalleria.oms.asm.utility.ASMUtility;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

@SuppressLint("NewApi")
public class FingerMainActivity extends ASMSuperProcessorActivity implements FingerPrintInterface
{
	// declaration variables
	private final String CLASS_NAME = "FingerMainActivity";
	private final String DIALOG_FRAGMENT_TAG = "myFragment";
	private FingerprintManager mFingerprintManager;
	private KeyguardManager mKeyguardManager;
	/**
	 * The current dialog, created afresh by each startAuth call and cleared by doFinish; onPause
	 * and onWindowFocusChanged check it for null before use.
	 */
	private FingerprintAuthenticationDialogFragment mFragment;
	/**
	 * Obtained once in onCreate; initCipher, createKey and deleteKey each reload it with
	 * load(null) before using it.
	 */
	private KeyStore mKeyStore;
	private KeyGenerator mKeyGenerator;
	/**
	 * Set up by initCipher; the same instance is wrapped in the dialog's CryptoObject and
	 * finalised in onOk, so it must not be replaced between showing the dialog and onOk.
	 */
	private Mac mMac;
	/**
	 * Fixed input that onOk runs through the Mac; only the resulting MAC bytes go back to the
	 * caller.
	 */
	private final String MESSAGE = "secret message11";

	/**
	 * Alias of the keystore entry; not final because onCreate may replace it with the caller's
	 * "wrap_key" extra before any key operation runs.
	 */
	private String KEY_NAME = "RAON_MFiNGER_WARP";

	/**
	 * Holds the 32-byte HmacSHA256 output from the last successful onOk.
	 */
	byte[] mEncryptedMessage;

	// variables for dialog result
	int mCurrentRequest = -1;
	/**
	 * Set after the first non-provider failure in onOk, so a second failure cancels instead of
	 * retrying; doProcess resets it.
	 */
	private boolean mIsAuthFail = false;
	/**
	 * Taken from the "receiver" extra; doFinish nulls it after sending, so any later result call
	 * logs and returns without sending a second result.
	 */
	private ResultReceiver mResultReceiver = null;
	private String[] mOnScreenList = null;
	Button okButton, deleteKeyButton;

	/**
	 * Single exit for every result: it sends the bundle once, drops the dialog and receiver, and
	 * finishes. If no receiver is set, for example after an earlier send, it returns and the
	 * activity stays open.
	 */
	private void doFinish(Intent intent)
	{
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		if(mResultReceiver == null)
		{
			OnePassLogger.w(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return;
		}

		// The receiver gets the Intent's extras, which hold the nested "data" bundle, not that
		// inner bundle by itself.
		mResultReceiver.send(ASMProcessorActivity.DIALOG_RESULT, intent.getExtras());
		mFragment = null;
		mResultReceiver = null;
		finish();
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	/**
	 * Resolves layouts, ids and themes by name at run time; Resources.getIdentifier returns 0 when
	 * no resource of that type and name exists.
	 */
	@Override
	public int getResourceId(String type, String name)
	{
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * Entry point once onCreate has passed its checks; clearing mIsAuthFail gives the new attempt
	 * its own single retry in onOk.
	 */
	private void doProcess()
	{
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		mIsAuthFail = false;
		// Requests 1 and 2 take the same path; any other value, including the -1 default, shows no
		// dialog and sends no result.
		switch(mCurrentRequest)
		{
			case 1:
			{
				startAuth();
				break;
			}

			case 2:
			{
				startAuth();
				break;
			}

			default: break;
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	// initialize
	@TargetApi( Build.VERSION_CODES.M )
	private int initCipher()
	{
		// Returns 0 when mMac is initialised with the stored key, and 1 when the key is missing or
		// one of the listed keystore or crypto exceptions occurs. It returns -1 below Android M
		// and 255 for any other exception; startAuth chooses its path from this value.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return -1;
		}

		try
		{
			// load(null) prepares the platform keystore, which needs no input stream or password.
			mKeyStore.load(null);
			mMac = Mac.getInstance("HmacSHA256", AuthMessage.decodeString(""));

			// A null key means the alias has no entry yet; this returns 1 like the exception
			// paths, so startAuth creates a key and tries again.
			SecretKey key = (SecretKey)mKeyStore.getKey(KEY_NAME, null);

			if(key == null)
			{
				OnePassLogger.w(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				return 1;
			}

			// On Android N and later, if fingerprints were enrolled after the key was made, init
			// throws KeyPermanentlyInvalidatedException, a subclass of InvalidKeyException, so the
			// result is 1 and a new key gets generated.
			mMac.init(key);
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 0;
		}
		catch(KeyStoreException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}
		catch(CertificateException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}
		catch(UnrecoverableKeyException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}
		catch(IOException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}
		catch(NoSuchAlgorithmException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}
		catch(InvalidKeyException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}
		catch(ProviderException e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return 1;
		}

		catch(Exception e)
		{
			// Any exception not caught above yields 255, which startAuth handles like -1 by
			// calling wrapKeyError.
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

			return 255;
		}
	}

	/**
	 * True only on Android M or later when a FingerprintManager exists and reports hardware;
	 * whether fingerprints are enrolled is checked later in onCreate.
	 */
	@TargetApi( Build.VERSION_CODES.M )
	private boolean isEnableOSFinger(Context context)
	{
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
			if(fingerprintManager != null)
			{
				OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				if(fingerprintManager.isHardwareDetected())
				{
					OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
					OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
					return true;
				}
			}
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		return false;
	}

	private void setCustomTheme()
	{
		// Inflates the container layout only to inspect one view's background colour; the inflated
		// layout is not attached to the screen.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		String inflater = AuthMessage.decodeString("");
		LayoutInflater li = (LayoutInflater)getSystemService(inflater);

		LinearLayout mContainerLayout;

		// A positive layout id from OMSFingerPrintManager overrides the bundled container layout,
		// which is otherwise looked up by name.
		if(OMSFingerPrintManager.GetFingerPrintLayout() > 0)
			mContainerLayout = (LinearLayout)li.inflate(OMSFingerPrintManager.GetFingerPrintLayout(), null);
		else
			mContainerLayout = (LinearLayout)li.inflate(getResourceId(AuthMessage.decodeString(""), FingerPrintInterfaceUI.resName_containerLayout), null);

		View fingerprintContainer = mContainerLayout.findViewById(getResourceId(AuthMessage.decodeString(""),AuthMessage.decodeString("")));
		// The theme changes only when that view exists and its background is a plain ColorDrawable
		// equal to the parsed colour; any other background keeps the current theme.
		if(null != fingerprintContainer)
		{
			Drawable background = fingerprintContainer.getBackground();
			if(background instanceof ColorDrawable)
			{
				int color = ((ColorDrawable)background).getColor();
				Color.parseColor(AuthMessage.decodeString(""));
				if(color == Color.parseColor(AuthMessage.decodeString("")))
					this.setTheme(getResourceId(AuthMessage.decodeString(""), AuthMessage.decodeString("")));
			}
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	// Dialog Callback
	public void dailogCancelEvent()
	{
		// Reports result code 1, the same code onCancel sends.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		bac.putInt("resultCode", 1);
		intent.putExtra("data", bac);
		doFinish(intent);

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	/**
	 * Generates an HmacSHA256 signing key under KEY_NAME that can only be used after user
	 * authentication. On failure it reports 244 through passError, which ends the request, and
	 * returns false so startAuth stops.
	 */
	public boolean createKey()
	{
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		try
		{
			mKeyStore.load(null);

			mKeyGenerator = KeyGenerator.getInstance("HmacSHA256", AuthMessage.decodeString(""));

			// Set the alias of the entry in Android KeyStore where the key will appear
			// and the constraints (purposes) in the constructor of the Builder
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME,KeyProperties.PURPOSE_SIGN)
					.setUserAuthenticationRequired(true);

			// With this flag, enrolling another fingerprint invalidates the key. The next
			// initCipher then returns 1, and startAuth generates a replacement under the same
			// alias.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
				builder.setInvalidatedByBiometricEnrollment(true);

			mKeyGenerator.init(builder.build());

			mKeyGenerator.generateKey();
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return true;
		}
		catch(Exception e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			passError(244);
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		}

		return false;
	}

	public void deleteKey()
	{
		// Removes the KEY_NAME entry, so a later startAuth finds no key and creates one; any
		// failure reports -1.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		try
		{
			mKeyStore.load(null);
			mKeyStore.deleteEntry(KEY_NAME);
		}
		catch(Exception e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			passError();
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	public void keyNotFoundError()
	{
		// Reports result code -3 through doFinish.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		bac.putInt("resultCode", -3);
		intent.putExtra("data", bac);
		doFinish(intent);

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onCancel()
	{
		// Reports result code 1; dailogCancelEvent, onPause and the second failure in onOk also
		// end here.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		bac.putInt("resultCode", 1);
		intent.putExtra("data", bac);
		doFinish(intent);

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onLockout()
	{
		// Reports result code 243 through doFinish.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		bac.putInt("resultCode", 243);
		intent.putExtra("data", bac);
		doFinish(intent);

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onOk()
	{
		// Dialog success callback: it computes the MAC with the Mac the fingerprint authorised,
		// then reports success, retries, cancels or reports a key error.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		try
		{
			// MESSAGE.getBytes() uses the platform default charset; doFinal succeeds only after
			// the fingerprint has authorised this Mac.
			mEncryptedMessage = mMac.doFinal(MESSAGE.getBytes());
		}
		catch(ProviderException e)
		{
			// A ProviderException is taken to mean the key is unusable: the entry is deleted, so a
			// later run creates a new one, and -2 is reported.
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());

			try
			{
				if(mKeyStore.containsAlias(KEY_NAME))
					deleteKey();
			}
			catch(Exception ex)
			{
				OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("") +e.getMessage());
				passError();
			}

			// Nothing is reported when the launch carried no request code.
			if(mCurrentRequest != -1)
			{
				bac.putInt("resultCode", -2);
				intent.putExtra("data", bac);
				mFragment = null;
				doFinish(intent);
			}

			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return;
		}
		catch(Exception e)
		{
			// Any other failure gets one retry. The first sets mIsAuthFail and shows a fresh
			// dialog if the current one is not visible; the second goes to onCancel and reports
			// code 1.
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());

			if(mIsAuthFail)
			{
				OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				onCancel();
				OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				return;
			}

			mIsAuthFail = true;
			if(mFragment != null && !mFragment.isVisible())
			{
				startAuth();
			}
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return;
		}

		// Success sends resultCode 0 with the MAC bytes under their own key in the same bundle.
		if(mCurrentRequest != -1)
		{
			bac.putInt("resultCode", 0);
			bac.putByteArray(AuthMessage.decodeString(""), mEncryptedMessage);
			intent.putExtra("data", bac);
			doFinish(intent);
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the caller's extras, then checks hardware, system services, keystore and enrolled
	 * fingerprints. Each failed check reports -1 through passError and returns before any dialog
	 * appears.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		setContentView(getResourceId(AuthMessage.decodeString(""), AuthMessage.decodeString("")));

		// The receiver must be read here, before any passError call, because doFinish cannot send
		// a result without it.
		mCurrentRequest = getIntent().getIntExtra("req", -1);
		mResultReceiver = getIntent().getParcelableExtra("receiver");
		mOnScreenList = getIntent().getStringArrayExtra("onScreen");

		if(!isEnableOSFinger(this))
		{
			OnePassLogger.w(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			passError();
			return;
		}

		mKeyguardManager = (KeyguardManager)getSystemService(AuthMessage.decodeString(""));
		if(mKeyguardManager == null)
		{
			OnePassLogger.w(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			passError();
			return;
		}

		mFingerprintManager = (FingerprintManager)getSystemService(AuthMessage.decodeString(""));
		if(mFingerprintManager == null)
		{
			OnePassLogger.w(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			passError();
			return;
		}
// set custom style 
		setCustomTheme();

// start..
		try
		{
			// If this throws, passError reports -1 and clears the receiver, but onCreate
			// continues; any later report finds no receiver and sends nothing.
			mKeyStore = KeyStore.getInstance(AuthMessage.decodeString(""));
		}
		catch(Exception e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			passError();
		}

		// Check whether any fingerprint is enrolled
		if(!mFingerprintManager.hasEnrolledFingerprints())
		{
			// Without an enrolled fingerprint nothing can authorise the key, so the request ends
			// with -1.
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

			passError();
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return;
		}

		// The "aaid" bytes are turned into a String with the default charset.
		// ASMUtility.isPrivateCertAuthnr then decides whether a non-null "wrap_key" extra replaces
		// KEY_NAME.
		byte[] authenticatorId = getIntent().getByteArrayExtra( "aaid" );

		if( authenticatorId != null )
		{
			Intent intent = getIntent();

			if( ASMUtility.isPrivateCertAuthnr(new String(authenticatorId)) )
			{
				intent = getIntent();
				String keyName = intent.getStringExtra( "wrap_key" );
				if( keyName != null )
				{
					OnePassLogger.i( CLASS_NAME , AuthMessage.decodeString("") , AuthMessage.decodeString("") );
					KEY_NAME = keyName;
				}
			}
		}

		// Runs only after KEY_NAME is settled, since every key operation in startAuth uses it.
		doProcess();
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onPause()
	{
		// Leaving the screen while the dialog is showing cancels the request: the dialog is
		// dismissed and code 1 is sent. A visible fragment whose dialog is not showing is left
		// alone.
		super.onPause();
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		if(mFragment != null && mFragment.isVisible())
		{
			if(mFragment.getDialog() == null || !mFragment.getDialog().isShowing())
			{
				return;
			}

			mFragment.dismiss();
			onCancel();
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		super.onWindowFocusChanged(focused);

		// The fingerprint icon animates only while this window has focus.
		if(mFragment != null && mFragment.getFingerprintUiHelper() != null)
		{
			if(focused)
			{
				mFragment.getFingerprintUiHelper().startIconAnimation();
			}
			else
			{
				mFragment.getFingerprintUiHelper().stopIconAnimation();
			}
		}
	}

	@Override
	public void passError(int error)
	{
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
		OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+error);

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		bac.putInt("resultCode", error);
		intent.putExtra("data", bac);
		doFinish(intent);

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	public void passError()
	{
		// -1 is the default error code used by the checks in onCreate and by deleteKey.
		passError(-1);
	}

// Dialog Callback
	public void onClickCancel(View v)
	{
		// Has the same effect as onCancel.
		onCancel();
	}

	public void startAuth()
	{
		// Builds a new dialog, prepares the Mac and shows the dialog. A missing or invalidated key
		// is recreated once; other failures end the request through wrapKeyError.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		mFingerprintManager = (FingerprintManager)getSystemService(AuthMessage.decodeString(""));

		try
		{
			mKeyGenerator = KeyGenerator.getInstance("HmacSHA256", AuthMessage.decodeString(""));
		}
		catch(Exception e)
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+e.getMessage());
			passError();
		}

		// Set up the crypto object for later. The object will be authenticated by use
		// of the fingerprint.
		mFragment = new FingerprintAuthenticationDialogFragment();
		mFragment.setFingerprintManager(mFingerprintManager);

		// Example: after a new fingerprint is enrolled, init fails and returns 1, createKey makes
		// a fresh key, and the second initCipher returns 0, so the dialog opens. A result of -1 or
		// 255 goes straight to wrapKeyError.
		int ret = initCipher();
		OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("") + ret);

		if(ret == 0)
		{
			OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mMac));
			mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT_AUTH);
			mFragment.setOnScreenList(mOnScreenList);

			// Show the fingerprint dialog.
			mFragment.setCancelable(false);
			// setCancelable(false) stops back presses and outside touches from closing the dialog;
			// it ends through its callbacks or through onPause.
			mFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
		}
		else if(ret == 1)
		{
			// On failure createKey has already reported 244 and finished the activity.
			if(!createKey())
			{
				OnePassLogger.w(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				return;
			}

			// A failure right after creating the key reports -2 instead of creating another key.
			if(initCipher() != 0)
			{
				OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

				wrapKeyError();
				OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
				return;
			}

			OnePassLogger.i(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mMac));
			mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT_AUTH);
			mFragment.setOnScreenList(mOnScreenList);

			// Show the fingerprint dialog.
			mFragment.setCancelable(false);
			mFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
		}
		else
		{
			OnePassLogger.e(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString("")+ret);
			wrapKeyError();
			OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
			return;
		}

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

	public void wrapKeyError()
	{
		// Reports result code -2 through doFinish; startAuth calls it when initCipher cannot
		// prepare the Mac.
		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));

		Intent intent = new Intent();
		Bundle bac = new Bundle();

		bac.putInt("resultCode", -2);
		intent.putExtra("data", bac);
		doFinish(intent);

		OnePassLogger.d(CLASS_NAME, AuthMessage.decodeString(""), AuthMessage.decodeString(""));
	}

}
