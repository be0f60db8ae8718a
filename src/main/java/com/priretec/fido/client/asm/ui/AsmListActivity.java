/*
 * Shows the authenticators available for a UAF registration or authentication as a grid of toggle
 * buttons, and reports the user's choice back through the ResultReceiver that arrived with the
 * launching intent. onCreate loads the authenticator groups from UAFProcessor. If there is exactly
 * one group, no screen is built: ASMRequester is called for each authenticator in it. Otherwise
 * setupLayout builds the grid, and the OK button, or an automatic submit, collects the checked
 * buttons' chosen authenticators. Error paths go through abortWithError, which resets ASMManager
 * and UAFProcessor and then sends RESULT_CANCELED with an error code. The layout, click and
 * lifecycle methods share arrAuthenticatorInfo, arrSendAAID and listTypeButton.
 */
package com.priretec.fido.client.asm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.priretec.fido.client.asm.process.ASMManager;
import com.priretec.fido.client.asm.process.ASMRequester;
import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.client.process.UAFProcessor;
import com.priretec.fido.uaf.application.SendUAFResponse;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.priretec.fido.uaf.protocol.MatchCriteria;
import com.priretec.fido.uaf.protocol.Policy;
import com.priretec.fido.uaf.protocol.RegistrationRequest;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.OPBaseActivity;
import com.dalleria.touchen.onepass.sdk.common.CustomDialogBuilder;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.structs.AuthGroupRegistry;
import com.dalleria.touchen.onepass.sdk.structs.AuthenticatorListItems;

import java.util.ArrayList;

import androidx.core.content.res.ResourcesCompat;

/**
 Lets the user choose an authenticator for UAF registration or authentication.
 **/
public class AsmListActivity extends OPBaseActivity implements View.OnClickListener
{
	/**
	 * Log tag passed to every logger call in this class.
	 */
	private static final String CLASS_NAME = "AsmListActivity";

	public static final String ERRORMSG = "ERRORMSG";

	public static final String ERRORCODE = "ERRORCODE";
	/**
	 * Extras key whose value onCreate stores in uafType; selection only goes ahead when that value
	 * equals "Reg" or "Auth", and other values end in UAFException(20).
	 */
	public static final String uiUAFType = "";
	/**
	 * Extras key for the caller name that runForInfos and runForAaid pass to ASMRequester.
	 */
	public static final String uiUAFAppID = "";
	public static final String RESULT = "RESULT";
	public static final String DATA = "DATA";

	static final String HeaderPrefix = "Choice ";

	/**
	 * Number of authenticator groups, set by countAuthenticators; it is static, so every instance
	 * of the activity shares one value.
	 */
	static int uiheaders;
	/**
	 * One toggle per grid cell, in the order they were added; buildButtonGrid recreates it on
	 * every layout, so earlier selections are lost on a rebuild. It is null before the first
	 * layout and after onDestroy.
	 */
	ArrayList<ToggleButton> listTypeButton;

	static ExpandableListView expListView;

	private String uafType;
	/**
	 * Outer index is the group, inner index the authenticator within it; it stays null until
	 * countAuthenticators finds infos.
	 */
	private AuthenticatorInfo[][] arrAuthenticatorInfo;
	/**
	 * Sized by countAuthenticators to the total number of inner entries; recordSelected fills it
	 * in order, using indexSendAAID as the next free slot, and that index only ever grows.
	 */
	private AuthenticatorInfo[] arrSendAAID;
	private int indexSendAAID = 0;
	/**
	 * Set by onPause and cleared by onResume; setupLayout does nothing while it is true.
	 */
	private boolean isPaused = false;

	/**
	 * Taken from the intent in onCreate; every result path sends through it and then calls finish,
	 * and onDestroy clears it.
	 */
	private ResultReceiver mResultReceiver = null;


	/**
	 * Builds the result from the grid: each checked toggle must carry an authenticator under the
	 * selection tag key, which onClick sets. A checked toggle without one aborts with 6012, and an
	 * unknown uafType throws UAFException(20) for the caller to handle. With nothing checked, a
	 * toast is shown and the activity stays open; otherwise the collected AAIDs go back with
	 * RESULT_OK.
	 */
	private void submitSelection() throws UAFException
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		// The returned value is not used.
		getIntent().getExtras().getString(uiUAFAppID);
		int iDetected = 0;
		ToggleButton tb = null;
		Object selected = null;
		
		RaonUtil.checkTimeEnd(MetadataTOCJwt.decode(""));
		RaonUtil.checkTimeStart(SignatureVerifier.decode(""));

		// Collects AAIDs in grid order, one per checked toggle.
		ArrayList<String> selectedAaid = new ArrayList<String>();

		for(int buttonIndex = 0; buttonIndex < listTypeButton.size(); buttonIndex++)
		{
			tb = listTypeButton.get(buttonIndex);
			if(tb.isChecked())
			{
				// The keyed tag holds the chosen AuthenticatorInfo; the plain tag on the same
				// button holds the group's AuthenticatorListItems set by buildButtonGrid.
				selected = tb.getTag(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this));

				if(selected == null)
				{
					OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
					// abortWithError already sends a result and finishes, so the return stops the
					// loop from going on to send a second result.
					abortWithError((short) 6012);
					OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

					return;
				}

				iDetected++;

				OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + ((AuthenticatorInfo)selected).getAaid());
				// The "Reg" and "Auth" branches do the same work; the check only rejects other
				// types.
				if(this.uafType.equals("Reg"))
				{
					recordSelected((AuthenticatorInfo)selected);
					selectedAaid.add(((AuthenticatorInfo)selected).getAaid());
				}
				else if(this.uafType.equals("Auth"))
				{
					recordSelected((AuthenticatorInfo)selected);
					selectedAaid.add(((AuthenticatorInfo)selected).getAaid());
				}
				else
				{
					OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
					OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
					
					throw new UAFException(20);
				}
			}
		}//? end of for

		onBatchDone();

		// Nothing checked: the user is told, and the activity stays open so they can still pick.
		if(iDetected <= 0)
		{
			Toast.makeText(this, RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this), Toast.LENGTH_SHORT).show();

			OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + iDetected);
			OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

			return;
		}
		
		// The result code is sent both as the receiver's code and under RESULT in the bundle.
		Bundle bundle = new Bundle();
		bundle.putInt(RESULT, Activity.RESULT_OK);		
		bundle.putStringArrayList(MetadataTOCJwt.decode(""), selectedAaid);		
				
		mResultReceiver.send(Activity.RESULT_OK, bundle);					
		finish();
		
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
	}


	/**
	 * Builds the screen: picks a layout for the current orientation, fills the button grid, then
	 * wires the OK and Cancel buttons and sets fonts. onCreate also calls it after
	 * countAuthenticators has aborted; in that case arrAuthenticatorInfo is still null, so the
	 * check below returns without touching the views.
	 */
	private void setupLayout() 
	{		
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));

		if(this.isPaused)
		{
			OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode("") + this.isPaused);
			OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));

			return;
		}

		if(this.arrAuthenticatorInfo == null)
		{
			OnePassLogger.w(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
			OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));

			return;
		}

		int orientation =  getResources().getConfiguration().orientation;
		// Each orientation has its own layout resource, and the same orientation value decides the
		// grid width in buildButtonGrid.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{	
			setContentView(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		}
		else 
		{	
			setContentView(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		}

		// The theme is applied after the content view has been set.
		setTheme(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		buildButtonGrid(arrAuthenticatorInfo, orientation);

		Button btnOK = (Button)findViewById(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		Button btnCANCEL = (Button)findViewById(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		// A layout may lack either button; each listener is attached only when the view exists.
		if(btnOK != null)
		{
			OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode("") + btnOK.getId());								
			btnOK.setOnClickListener(this);
		}

		if(btnCANCEL != null)
		{
			OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode("") + btnCANCEL.getId());			
			btnCANCEL.setOnClickListener(this);
		}

		TextView tvError = (TextView)findViewById(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));	
		if (tvError != null)
		{
			RaonUtil.setGlobalFont(this, tvError, true);

			// For "Reg" the text view keeps its layout text; every other type replaces it with a
			// string resource.
			if (!this.uafType.equals("Reg"))
			{
				tvError.setText(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
			}
		}

		TextView tvBatchIndicator = (TextView)findViewById(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		if (tvBatchIndicator != null)
		{
			RaonUtil.setGlobalFont(this, tvBatchIndicator, false);
		}

		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
	}


	/**
	 * Runs submitSelection and turns a UAFException into abortWithError with the exception's code;
	 * the automatic-submit paths in onClick use it.
	 */
	private void trySubmitSelection()
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		try 
		{
			this.submitSelection();		
		} 
		catch (UAFException e) 
		{
			abortWithError((short) e.getErrorCode());
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + e.getMessage());		
		}

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}

	/**
	 * Dispatches three kinds of click: the OK button submits, the Cancel button aborts with code 3
	 * (possibly after a confirmation), and any ToggleButton changes the selection.
	 */
	@Override
	public void onClick(View v) 
	{
		int clicked = v.getId();
		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + clicked);

		if (v.getId() == RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this))
		{
			OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

			try 
			{
				submitSelection();
			} 
			catch (UAFException e) 
			{
				e.printStackTrace();
				abortWithError((short) e.getErrorCode());
			}
		}
		else if (v.getId() == RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this))
		{
			OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

			// With the secure flag set, Cancel asks first: the negative button only dismisses the
			// dialog and leaves the user on the list, while the positive button aborts with code
			// 3. Without the flag it aborts at once.
			if(ServerConfig.isSecureFlag())
			{
				AlertDialog.Builder alertDialog = new CustomDialogBuilder(AsmListActivity.this);

				StringBuilder retMsg = new StringBuilder();
				retMsg.append(getString(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), AsmListActivity.this)));

				alertDialog.setTitle(OPDataManager.getAppLabel(AsmListActivity.this)).setMessage(retMsg.toString()).setNegativeButton(getString(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), AsmListActivity.this)), new DialogInterface.OnClickListener() 
				{ 
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{		
						OnePassLogger.i(CLASS_NAME, SendUAFResponse.decode(""), AuthPubKey.decode(""));
						dialog.dismiss(); 
					} 
				}).setPositiveButton(getString(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), AsmListActivity.this)), new DialogInterface.OnClickListener() 
				{ 
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{ 
						OnePassLogger.i(CLASS_NAME, StatusCode.decode(""), VerificationMethodDescriptor.decode(""));
						dialog.dismiss();				
						abortWithError((short) 3);
					} 
				}); 

				alertDialog.show();
			}
			else
			{
				abortWithError((short) 3);
			}
		}
		else if(v.getClass() == ToggleButton.class)
		{
			final ToggleButton tb = (ToggleButton)v;
			if (tb.isChecked()) 
			{
				final AuthenticatorListItems items = (AuthenticatorListItems)tb.getTag();
				int count = items.count();
				// Keeps a single choice: every other toggle is unchecked and its selection tag
				// cleared.
				uncheckOthers(tb.getId());

				// A group with one authenticator is chosen at once; in close-on-finish mode the
				// result is sent without waiting for OK.
				if(count == 1)
				{
					tb.setTag(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this), items.authenticatorInfos.get(0));
					if(OPDataManager.isCloseOnFinish())
					{
						trySubmitSelection();
					}
				}
				else
				{
					// A group with several authenticators opens a list dialog, one entry per
					// authenticator built from its title and AAID. For example, with count 3,
					// tapping the second entry stores authenticatorInfos.get(1) on the toggle.
					String[] strItems = new String[count];
					for (int i = 0; i < count; i++) 
					{
						strItems[i] = items.getAuthenticatorInfo(i).getTitle() + MetadataTOCJwt.decode("") + items.getAuthenticatorInfo(i).getAaid() + SignatureVerifier.decode("");
					}
					AlertDialog.Builder builder = new CustomDialogBuilder(AsmListActivity.this);
					builder.setItems(strItems, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int item) 
						{
							AuthenticatorInfo selectedInfo = items.authenticatorInfos.get(item);
							tb.setTag(RaonUtil.getResourceID(AuthPubKey.decode(""), AuthPubKey.decode(""), AsmListActivity.this), selectedInfo);
							if(OPDataManager.isCloseOnFinish())
							{
								trySubmitSelection();
							}
						}
					});

					// Cancelling the dialog unchecks the toggle; otherwise submitSelection would
					// find it checked with no authenticator and abort with 6012.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							tb.setChecked(false);
						}
					});

					builder.create();
					builder.show();	
				}
			}
			else 
			{
				// Unchecking a toggle removes its chosen authenticator, so it adds nothing on
				// submit.
				tb.setTag(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this), null);
			}//? end of if
		}//? end of if

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}//? end of onClick


	/**
	 * Rebuilds the layout only for landscape or portrait; any other orientation value leaves the
	 * screen as it is. Because the grid is recreated, choices made before the rotation are
	 * dropped.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));

		switch (newConfig.orientation) 
		{
			case Configuration.ORIENTATION_LANDSCAPE :
			case Configuration.ORIENTATION_PORTRAIT :
				setupLayout();
				break;

			default:
				break;
		}
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
	}//? end of onConfigurationChanged


	/**
	 * uafType and mResultReceiver must be read before countAuthenticators, because its abort path
	 * sends through the receiver and its "Reg" check reads uafType.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));

		uafType = getIntent().getExtras().getString(uiUAFType);
		
		mResultReceiver = getIntent().getParcelableExtra(SignatureVerifier.decode(""));		

		// With exactly one group there is no screen: every authenticator in that group is
		// requested directly. A return of -1 means countAuthenticators has already aborted, and it
		// leads to setupLayout, which returns early because arrAuthenticatorInfo is still null.
		if (countAuthenticators() == 1)
		{
			// The constructed string is not kept.
			new String(MetadataTOCJwt.decode(""));
			
			try
			{
				runForInfos(arrAuthenticatorInfo[0]);
			}
			catch (UAFException e)
			{
				OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode("") + e.getMessage());
				abortWithError((short)e.getErrorCode());
			}				

			OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
			return;
		}
		setupLayout();

		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
		return;
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));

		// Drops the references to the buttons and to the receiver.
		if(this.listTypeButton != null)
		{
			this.listTypeButton = null;
		}

		this.mResultReceiver = null;
		
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		// From here until onResume, configuration changes do not rebuild the layout.
		this.isPaused = true;
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		// Button ids start at 1000, so -1 matches none: every toggle is unchecked and its
		// selection cleared whenever the activity comes back.
		uncheckOthers(-1);

		this.isPaused = false;
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
	}


	/**
	 * Base-class cancellation is reported like the Cancel button, with code 3.
	 */
	@Override
	public void onCancelled()
	{
		super.onCancelled();

		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
		abortWithError((short) 3);
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
	}

	/**
	 * For each authenticator in order, records it in arrSendAAID and asks ASMRequester to register
	 * or authenticate it, depending on uafType. An empty array requests nothing, and an unknown
	 * type throws UAFException(20) at the first entry.
	 */
	private void runForInfos(AuthenticatorInfo[] infos) throws UAFException
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		String CallerName = getIntent().getExtras().getString(uiUAFAppID);
		
		RaonUtil.checkTimeEnd(MetadataTOCJwt.decode(""));
		RaonUtil.checkTimeStart(SignatureVerifier.decode(""));
		
		for(AuthenticatorInfo info : infos)
		{
			if(this.uafType.equals("Reg"))
			{
				recordSelected(info);
				ASMRequester.register(this, CallerName, info);

			}
			else if(this.uafType.equals("Auth"))
			{
				recordSelected(info);
				ASMRequester.authenticate(this, CallerName, info);
			}
			else
			{
				OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
				OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
				
				throw new UAFException(20);
			}
		}
		
		onBatchDone();
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}

	/**
	 * Called after each batch of records; its body is empty.
	 */
	private void onBatchDone()
	{
		
	}
	
	/**
	 * Requests every authenticator, across all groups, whose AAID matches the given one; a null or
	 * empty aaid aborts with code 3. It reads arrAuthenticatorInfo, so that array must already
	 * have been loaded.
	 */
	private void runForAaid(String aaid) throws UAFException
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		String CallerName = getIntent().getExtras().getString(uiUAFAppID);
		
		RaonUtil.checkTimeEnd(MetadataTOCJwt.decode(""));
		RaonUtil.checkTimeStart(SignatureVerifier.decode(""));

		if(aaid == null || aaid.isEmpty())
		{
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
			abortWithError((short) 3);
			OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
			return;
		}

		for(AuthenticatorInfo[] infos : this.arrAuthenticatorInfo)
		{
			for(AuthenticatorInfo info : infos)
			{
				// Null entries are skipped, and matching ignores case: "abcd#0001" matches
				// "ABCD#0001". All matches are requested, not only the first.
				if(info != null && info.getAaid().equalsIgnoreCase(aaid))
				{
					if(this.uafType.equals("Reg"))
					{
						recordSelected(info);
						ASMRequester.register(this, CallerName, info);
					}
					else if(this.uafType.equals("Auth"))
					{
						recordSelected(info);
						ASMRequester.authenticate(this, CallerName, info);						
					}
					else
					{
						OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
						OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
						
						throw new UAFException(20);
					}
				}
			}
		}
		
		onBatchDone();
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}


	/*
	 * Sends the UAF intent type and the error code to the client, then finishes.
	 */
	private void finishWithErrorResult(short errorCode)
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + errorCode);

		// The error result carries the operation type and the short code under fixed keys, and is
		// always sent as RESULT_CANCELED.
		Bundle b = new Bundle();
		b.putString("UAFIntentType", uafType);
		b.putShort("errorCode", errorCode);

		mResultReceiver.send(Activity.RESULT_CANCELED, b);		
		finish();		

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
	}


	/*
	 * Resets the ASM and UAF processing state, then reports the error to the client.
	 */
	private void abortWithError(short errorCode)
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + errorCode);

		// Both processors are reset before the error is sent and the activity finishes.
		ASMManager.resetAll();
		UAFProcessor.reset();
		finishWithErrorResult(errorCode);

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
	}

	/**
	 * Sends a bundle supplied by the caller as RESULT_CANCELED and finishes.
	 */
	private void finishWithBundle(Bundle b)
	{
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
		OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode("") + b);

		mResultReceiver.send(Activity.RESULT_CANCELED, b);
		finish();

		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));
	}


	/*
	 * Loads the authenticator groups and returns their count; aborts and returns -1 when there are none.
	 */
	private int countAuthenticators()
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		// Starts from zero, so an abort below leaves the header count at 0.
		this.uiheaders = 0;

		// No infos at all: a "Reg" request whose policy has at least one match criterion aborts
		// with 8, and every other empty case aborts with 5; both return -1.
		if(UAFProcessor.getAuthenticatorInfos() == null || UAFProcessor.getAuthenticatorInfos().length == 0)
		{
			if(this.uafType.equals("Reg"))
			{
				RegistrationRequest request = UAFProcessor.getRegistrationRequest();
				if(request != null)
				{
					Policy policy = request.getPolicy();
					if(policy != null)
					{
						ArrayList<MatchCriteria> matchCriteria = policy.getMatchCriteria();
						if (matchCriteria != null && matchCriteria.size() > 0)
						{
							OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
							abortWithError((short) 8); 
							OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
							return -1;
						}
					}
				}
			}

			abortWithError((short) 5); 
			OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
			return -1;
		}

		arrAuthenticatorInfo = UAFProcessor.getAuthenticatorInfos();
		uiheaders = arrAuthenticatorInfo.length;
		int childs = 0;

		// Counts the authenticators in all groups. For example, groups of sizes 2 and 3 give
		// childs 5, so arrSendAAID has 5 slots while uiheaders is 2.
		for(AuthenticatorInfo[] info : arrAuthenticatorInfo)
		{
			for (AuthenticatorInfo subinfo : info)
			{
				childs++;
			}
		}
		arrSendAAID = new AuthenticatorInfo[childs];

		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode("") + uiheaders);
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
		return uiheaders;
	}


	/**
	 * Asks the config registry to group the authenticators, then lays out one toggle per group in
	 * rows inflated from resources. Each toggle gets the group's icon, its AuthenticatorListItems
	 * as tag and id 1000 plus its position. A missing registry aborts with 6082, and zero groups
	 * abort with 5.
	 */
	public void buildButtonGrid(AuthenticatorInfo[][] authenticatorInfo, int orientation)
	{		
		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode(""));		
		OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), MetadataTOCJwt.decode("") + orientation);

		// Eight columns in landscape, four in portrait.
		int nCols = 8;
		int nCur = 0;
		ToggleButton imgBtn;

		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			nCols = 8;
		}
		else
		{
			nCols = 4;
		}

		listTypeButton = new ArrayList<ToggleButton>();

		LinearLayout ll = (LinearLayout) findViewById(RaonUtil.getResourceID(SignatureVerifier.decode(""), MetadataTOCJwt.decode(""), this));
		LayoutInflater li = (LayoutInflater)getSystemService(SignatureVerifier.decode(""));
		AuthGroupRegistry groups = OPDataManager.getConfig();

		if(groups == null)
		{
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

			abortWithError((short) 6082);		
			OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
			return;
		}

		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		groups.close();

		for(AuthenticatorInfo[] infos : authenticatorInfo)
		{
			for(AuthenticatorInfo info : infos)
			{
				if(info == null)
				{
					OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
				}

				// Every entry, including null ones, is passed to the registry; nulls are only
				// logged.
				groups.addInfo(info);
			}//for
		}//for

		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		int iGroups = groups.countGroups();
		if(iGroups <= 0)
		{
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
			abortWithError((short) 5);	
			OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));	
			return;
		}

		/**
		If layouts of portrait and landscape changes, Alter iCols, iRows in the "if statement" below. 
		 **/
		int iCols = 0; 
		int iRows = 0;	
		// Spreads the groups evenly over the rows. In portrait with 5 groups: 5/4 > 0 gives iRows
		// 1, plus 1 for the remainder makes 2; iCols is then 5/2 = 2, plus 1 because 5 is odd, so
		// 3. With 6 groups the result is 2 rows of 3. Fewer groups than nCols fit in one row.
		if(iGroups / nCols > 0)
		{
			iCols = nCols;
			iRows = iGroups / iCols;
			if(iGroups%nCols != 0)
			{
				iRows += 1;
			}	

			iCols = iGroups / iRows;
			if(iGroups%2 != 0)
			{
				iCols += 1;
			}
		}
		else
		{
			iRows = 1;
			iCols = iGroups;
		}			

		// Restarts the registry cursor so that nextGroup begins at the first group.
		groups.resetCursor();

		for(int brow = 0; brow< iRows; brow++ )
		{
			LinearLayout linear = (LinearLayout) li.inflate(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this), null);
			LinearLayout ll_button = (LinearLayout)linear.findViewById(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this));

			/** add a image button field on LinearLayout for each column**/ 
			for(int bcol = 0; bcol< iCols; bcol++ )
			{							
				View wrapBtn = li.inflate(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this), null);				
				imgBtn = (ToggleButton)wrapBtn.findViewById(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this));	

				// When the registry runs out, the cell is skipped and nCur is not advanced.
				AuthenticatorListItems next = groups.nextGroup();
				if(next == null)
				{
					OnePassLogger.w(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
					continue;
				}

				Resources res = this.getResources();

				imgBtn.setBackgroundDrawable(ResourcesCompat.getDrawable(res, next.resourceId, null));

				imgBtn.setText("");
				imgBtn.setTextOff("");
				imgBtn.setTextOn("");
				imgBtn.setTag(next);
				// Ids are unique within the grid and are what onClick hands to uncheckOthers.
				imgBtn.setId(1000 + nCur);

				ll_button.addView(wrapBtn);
				this.listTypeButton.add(imgBtn);

				nCur++;				
				imgBtn.setOnClickListener(this);
			}// end of for bcol

			// the remaining buttons become the column count of the next row
			iCols = iGroups - nCur;
			// Keeps the leftover count unless it still fills a full nCols row. In the 5-group
			// portrait case, 5 - 3 = 2 remain, 2/4 is 0, so the second row gets 2 buttons.
			if(iCols/nCols > 0)
			{
				iCols = iGroups / iRows;
				if(iGroups%2 != 0)
				{
					iCols += 1;
				}
			}
			ll.addView(linear);
		}// end of for brow

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}


	/**
	 * Unchecks every toggle whose id differs from exId and clears its selection tag; it does
	 * nothing before the grid exists.
	 */
	private void uncheckOthers(int exId)
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		if(this.listTypeButton == null)
		{
			OnePassLogger.w(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
			OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
			return;
		}

		for (int i = 0; i < this.listTypeButton.size(); i++) 
		{
			ToggleButton tb = this.listTypeButton.get(i);
			if (tb.getId() != exId) 
			{
				tb.setChecked(false);
				tb.setTag(RaonUtil.getResourceID(MetadataTOCJwt.decode(""), SignatureVerifier.decode(""), this), null);
			}
		}

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}


	/**
	 * The index carries a flag bit, 0x4000 or 0x2000, above the position; subtracting the flag
	 * gives the slot in arrSendAAID. For example, 0x4003 reads slot 3, and the AAID is returned
	 * only if that slot is filled.
	 */
	private String getAaidAt(int index)
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		int type = 0;
		int pos = 0;
		String aaid = "";

		if((index & 0x4000) == 0x4000 )
		{
			type = 0x4000; 
			pos = index - type;
		}
		else if((index & 0x2000) == 0x2000)
		{
			type = 0x2000;		
			pos = index - type;
		}
		else
		{
			pos = -1;
		}

		if( (this.arrSendAAID.length+1 > pos) && (this.arrSendAAID[pos] != null))
		{
			aaid = this.arrSendAAID[pos].getAaid();
		}

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		return aaid;
	}


	/*
	 * Records the authenticator info chosen for sending.
	 */
	private void recordSelected(AuthenticatorInfo info)
	{	
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		// Writes to the next free slot and then advances the index.
		this.arrSendAAID[indexSendAAID++] = info;

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
	}

	
	/**
	 * Uses the parent's flattened component name, or this package's name when the parent or its
	 * component name is null.
	 */
	private String getCallerName(Activity parent)
	{
		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));

		String callerName = null;	

		if(parent == null || parent.getComponentName() == null)
		{
			callerName = getPackageName();
		}
		else 
		{
			callerName = parent.getComponentName().flattenToString();
		}

		OnePassLogger.d(CLASS_NAME, MetadataTOCJwt.decode(""), SignatureVerifier.decode(""));
		return callerName;
	}
}
