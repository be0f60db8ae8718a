/*
 * Runs the PIN step of registration and authentication, first by showing a PIN screen and then by
 * turning that screen's result into a Message on the inherited m_handler. Each open*Dialog method
 * called with an empty result Bundle starts NewPinActivity or a configured custom view. A later
 * call carries the screen's resultCode: 0 stores or checks PIN material through PinDBHelper and
 * makes a user-verification token with AuthVerifier, 1 reports a user cancel, and -1 goes to
 * returnErrorResponse. When the app has registered a PIN listener, setup skips the screen and
 * derives the wrap key and pass code itself. Stored PINs are keyed by the key_id in addInfo, and
 * an empty aaid selects certificate-PIN storage.
 */
package com.dalleria.oms.asm.api.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.v.u.oms_ui;
import com.priretec.fido.crypto.SecureRandomSource;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.oms.OMSPinDesign;
import com.dalleria.oms.OMSPinManager;
import com.dalleria.oms.asm.api.dialog.ui.pin.NewPinActivity;
import com.dalleria.oms.asm.api.dialog.ui.pin.NewPinCustomView;
import com.dalleria.oms.asm.api.dialog.ui.pin.PinDBHelper;
import com.dalleria.oms.asm.api.dialog.ui.pin.PinUtil;
import com.dalleria.oms.asm.api.proc_dialog.ASMAuthenticateHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMRegisterHandler;
import com.dalleria.oms.asm.command.Extension;
import com.dalleria.oms.asm.utility.ASMCheckUtility;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.process.AuthVerifier;
import com.dalleria.oms.auth.utility.crypto.CryptoException;
import com.dalleria.oms.auth.utility.crypto.KeyDeriver;
import com.dalleria.oms.auth.utility.crypto.oms_za;
import com.dalleria.oms.auth.storage2.RegistrationRecord;
import com.dalleria.oms.auth.storage2.SessionData;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.bioserver.context.oms_c;
import com.dalleria.oms.callback.IOPGetPinListener;
import com.dalleria.oms.callback.IOPGetPinListenerResultCallBack;
import com.softsecurity.transkey.h_2;

import java.util.Arrays;

/**
 * Relies on the m_context, m_activity, m_handler, m_authDbHelper, m_asmDbHelper and
 * m_wrongPasscodeCnt fields of ASMAccessDlgHelper, and on its returnErrorResponse to end a flow on
 * failure.
 */
public class ASMAccessPinDlgHelper extends ASMAccessDlgHelper {
   private static final String CLASS_NAME = "ASMAccessPinDlgHelper";
   /**
    * Request codes go into the "req" extra of the PIN screen intent. Only Init (1) and Auth (2)
    * are sent here, and startActivity picks the registration custom view only for 1.
    */
   public static final int RequestIsEnoll = 3;
   public static final int RequestUserPinForAuth = 2;
   public static final int RequestUserPinForChange = 5;
   public static final int RequestUserPinForDereg = 4;
   public static final int RequestUserPinForInit = 1;
   public final String PRIVATE_CERTIFICATE_PIN_AAID;
   /**
    * Singleton PIN UI configuration. It is read for custom-view use, the maximum PIN length, the
    * verify limit and the error display style.
    */
   private OMSPinDesign mPinDesign;

   public ASMAccessPinDlgHelper(ASMProcessorActivity activity, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper, Handler handler) {
      super(activity, asmDbHelper, authDbHelper, handler);
      this.PRIVATE_CERTIFICATE_PIN_AAID = "";
      this.mPinDesign = null;
      this.mPinDesign = OMSPinDesign.getInstance();
   }

   /**
    * Reports a user cancel to the registration handler as message 3 with usercancel=true. It is
    * called when a listener-supplied PIN fails its check, and m_handler must be an
    * ASMRegisterHandler or the cast throws.
    */
   private void doCancel() {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      ASMRegisterHandler handler = (ASMRegisterHandler)this.m_handler;
      Message message = handler.obtainMessage();
      Bundle data = new Bundle();
      message.what = 3;
      data.putBoolean("usercancel", true);
      message.setData(data);
      handler.sendMessage(message);
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
   }

   /**
    * Hands secureKey and the encrypted text to an h_2 instance, which fills a byte array of the
    * caller's length. If that call reports false, the buffer holds the oms_c.D text instead. Any
    * exception is logged and null is returned, so a caller must handle both outcomes.
    */
   private StringBuffer getPlainData(String encrypted, byte[] secureKey, int length) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(encrypted).toString());
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(length).toString());
      StringBuffer buffer = null;
      try {
         h_2 transKey = new h_2(oms_za.D(""));
         transKey.a(secureKey);
         byte[] plain = new byte[length];
         if(!transKey.a(encrypted, plain)) {
            buffer = new StringBuffer(oms_c.D(""));
         } else {
            buffer = new StringBuffer(new String(plain));
            // overwrite the decrypted bytes once they are copied
            for(int index = 0; index < plain.length; ++index) {
               plain[index] = (byte)1;
            }
         }
      } catch (Exception e) {
         OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(e.getMessage()).toString());
      }

      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      return buffer;
   }

   /**
    * Encrypts a fixed marker byte string under wrapKey to make the pass code that is stored.
    * openRegisterInputDialog later decrypts a stored record and compares it with the same marker,
    * so both places must use identical bytes.
    */
   private byte[] getRealPassCode(byte[] wrapKey) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      try {
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         return SecureRandomSource.encrypt(wrapKey, "examplevendor".getBytes());
      } catch (TlvException e) {
         OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(e.getMessage()).toString());
         // The error response is sent here, so callers only need to stop when they get null.
         super.returnErrorResponse();
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         return null;
      }
   }

   /**
    * Derives the wrap key by passing the PIN, the certificate of the session stored for aaid, and
    * the constants 1024 and 32 to KeyDeriver.deriveKey. Before a PIN can be turned into a key, a
    * session for aaid must already be in m_authDbHelper.
    */
   private byte[] getRealWrapKey(byte[] aaid, byte[] pin) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      KeyDeriver keyDerivation = new KeyDeriver();
      SessionData authInfo = this.m_authDbHelper.findSession(aaid);

      try {
         // keeps the catch clause below valid for the checked CryptoException
         if(false) {
            throw (CryptoException)null;
         }
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         return keyDerivation.deriveKey(pin, authInfo.getCertificate(), 1024, 32);
      } catch (CryptoException e) {
         OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(e.getMessage()).toString());
         // On a derivation failure the error response is sent here, and the null return tells
         // successAutoRegist to stop without sending its own message.
         super.returnErrorResponse();
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         return null;
      }
   }

   /**
    * When custom views are enabled, it picks the registration view for request 1 and the
    * authentication view for anything else. It gives that view the activity's result receiver and
    * the intent, then signals the start through the view's status listener. If custom views are
    * off, or the chosen view is null, intent is started as an ordinary activity.
    */
   private void startActivity(Intent intent, Bundle addInfo) {
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      if(this.mPinDesign.isEnableCustomView()) {
         OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         NewPinCustomView customView;
         // getIntExtra defaults to -1, so an intent without "req" gets the authentication view.
         if(intent.getIntExtra("req", -1) == RequestUserPinForInit) {
            customView = this.mPinDesign.getRegCustomView();
         } else {
            customView = this.mPinDesign.getAuthCustomView();
         }

         if(customView == null) {
            OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            this.m_context.startActivity(intent);
         } else {
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            customView.setResultReceiver(this.m_activity.getResultReceiver());
            customView.process(intent, this.m_context);
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            customView.getAuthnrStatusListener().onAuthnrStart(customView, 4, customView.getCancelCallback(), null);
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            // Returns early, so the closing log line runs only on the plain-activity paths.
            return;
         }
      } else {
         OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         this.m_context.startActivity(intent);
      }

      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
   }

   /**
    * Moves a legacy PIN signature into PinDBHelper. The signature kept in the record returned by
    * getRecord for its fixed id is copied under every key id that getKeyIds lists. It is then
    * cleared from the record, which is saved back. The keyId argument is only logged.
    */
   private void updateToPinDB(String keyId) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(keyId).toString());
      RegistrationRecord legacyPin = this.m_authDbHelper.getRecord("".getBytes());
      if(legacyPin.getSignature() != null) {
         PinDBHelper pinDbHelper = new PinDBHelper(this.m_context);
         String[] keyIds = this.m_asmDbHelper.getKeyIds("");
         int count = keyIds.length;

         // Every listed key id gets the same signature. An empty list inserts nothing, but the
         // record is still cleared below.
         for(int index = 0; index < count; ++index) {
            String storedKeyId = keyIds[index];
            pinDbHelper.insert(storedKeyId, legacyPin.getSignature());
         }

         legacyPin.setSignature(null);
         // If the save fails, only a warning is logged and the signature stays in the record, so
         // the next call copies it again.
         if(!this.m_authDbHelper.saveRecord(legacyPin)) {
            OnePassLogger.w("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         }
      }

      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
   }

   /**
    * Accepts the PIN only when its text matches the pattern from oms_c.D and its length equals the
    * configured maximum PIN length. A null PIN returns false. With a maximum of 6, a 4-character
    * PIN fails even if it matches the pattern.
    */
   public boolean checkPin(byte[] pin) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(pin).toString());
      String pattern = oms_c.D("");
      boolean valid;
      if(pin == null) {
         return false;
      } else {
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(pin.length).toString());
         // new String uses the platform default charset, so the length test counts chars rather
         // than bytes.
         char[] pinChars = (new String(pin)).toCharArray();
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         if(String.valueOf(pinChars).matches(pattern) && String.valueOf(pinChars).length() == OMSPinDesign.getInstance().getPinMaxLength()) {
            valid = true;
         } else {
            OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            valid = false;
         }

         // The char copy is zeroed on both the valid and the invalid path.
         Arrays.fill(pinChars, (char)0);
      }

      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      return valid;
   }

   /**
    * Resolves a resource by name and type within the app's own package. getIdentifier returns 0
    * when there is no match.
    */
   public int getResourceId(String type, String name) {
      return this.m_context.getResources().getIdentifier(name, type, this.m_context.getPackageName());
   }

   /**
    * Tells whether a PIN is already stored for the key_id in addInfo. An empty aaid checks the
    * certificate-PIN table, and any other aaid checks the plain PIN table. addInfo must contain an
    * aaid string, because equals is called on it.
    */
   @Override
   public boolean isEnrollment(Bundle addInfo) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      String aaid = addInfo.getString("aaid");
      String keyId = addInfo.getString("key_id");
      PinDBHelper pinDbHelper = new PinDBHelper(this.m_context);
      if(aaid.equals("")) {
         if(pinDbHelper.selectCertificatePin(keyId) != null) {
            OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            return true;
         }
      } else {
         // Migration has to run before the select, or a PIN held only in the legacy record would
         // read as not enrolled.
         this.updateToPinDB(keyId);
         if(pinDbHelper.select(keyId) != null) {
            OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            return true;
         }
      }

      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      return false;
   }

   /**
    * On the first call it opens the PIN screen as request 2. On the second call it maps resultCode
    * to an ASMAuthenticateHandler message, which is always what=4. Code 0 carries the token and
    * pass code, 1 carries usercancel, 5 carries verifyfail with the lock status text, and 6
    * carries networkerror with a negated code. -1 goes to returnErrorResponse.
    */
   @Override
   public void openAuthenticateInputDialog(byte[] aaid, Bundle result, Bundle addInfo) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(result).toString());
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(addInfo).toString());
      Intent intent;
      // An empty Bundle marks the first call. The screen's answer arrives later through the result
      // receiver as a second call with resultCode set.
      if(result.size() == 0) {
         intent = new Intent(this.m_context, NewPinActivity.class);
         intent.putExtra("req", RequestUserPinForAuth);
         intent.putExtra("title", oms_c.D(""));
         intent.putExtra("aaid", aaid);
         intent.putExtra("addinfo", addInfo);
         intent.putExtra("receiver", this.m_activity.getResultReceiver());
         this.startActivity(intent, addInfo);
         return;
      } else {
         int resultCode = result.getInt("resultCode");
         OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(resultCode).toString());
         ASMAuthenticateHandler handler;
         Message message;
         Bundle data;
         switch(resultCode) {
         case -1:
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            this.returnErrorResponse();
            break;
         case 0:
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            byte[] passCode = result.getByteArray(oms_za.D(""));
            AuthVerifier tokenMaker = new AuthVerifier();
            // The token is built from the pass code returned by the screen and from aaid. A null
            // token ends the flow with an error response and sends no message.
            byte[] uvToken = tokenMaker.generateNonce(this.m_context, passCode, aaid);
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(oms_za.D(""))).append(passCode).append(oms_c.D("")).append(uvToken).toString());
            if(uvToken == null) {
               OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
               this.returnErrorResponse();
               OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
               return;
            } else {
               handler = (ASMAuthenticateHandler)this.m_handler;
               message = handler.obtainMessage();
               data = new Bundle();
               message.what = 4;
               data.putBoolean("usercancel", false);
               data.putBoolean("internalerror", false);
               data.putByteArray("uvtoken", uvToken);
               // The pass code is stored under the same oms_za.D key that the screen's result
               // used.
               data.putByteArray(oms_za.D(""), passCode);
               message.setData(data);
               handler.sendMessage(message);
            }
            break;
         case 1:
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            handler = (ASMAuthenticateHandler)this.m_handler;
            message = handler.obtainMessage();
            data = new Bundle();
            message.what = 4;
            data.putBoolean("usercancel", true);
            message.setData(data);
            handler.sendMessage(message);
            break;
         default:
            // Codes other than -1, 0 and 1 arrive here. Only 5 and 6 produce a message, and any
            // other code sends nothing.
            switch(resultCode) {
            case 5:
               this.m_context.getResources();
               handler = (ASMAuthenticateHandler)this.m_handler;
               message = handler.obtainMessage();
               data = new Bundle();
               message.what = 4;
               data.putBoolean("verifyfail", true);
               data.putString("lockstatusinfo", result.getString("lockstatusinfo"));
               message.setData(data);
               handler.sendMessage(message);
               break;
            case 6:
               this.m_context.getResources();
               handler = (ASMAuthenticateHandler)this.m_handler;
               message = handler.obtainMessage();
               message.what = 4;
               int errorCode = result.getInt(oms_c.D(""));
               data = new Bundle();
               data.putBoolean("networkerror", true);
               // The screen's code is negated before it is forwarded, so a code of 3 is sent as
               // -3.
               data.putInt(oms_za.D(""), errorCode * -1);
               message.setData(data);
               handler.sendMessage(message);
            }
         }
      }

      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
   }

   /**
    * Checks the user's PIN against the one stored for key_id. On the first call it opens the
    * screen as request 2 titled "reg". With resultCode 0, the returned pass code must decrypt the
    * stored record to the fixed marker bytes before a token is made. A match sends message 5. A
    * miss raises m_wrongPasscodeCnt and either reopens the screen or, at the verify limit, sends
    * message 3 with verifyfail.
    */
   @Override
   public void openRegisterInputDialog(byte[] aaid, Bundle result, Bundle addInfo) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(result).toString());
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(addInfo).toString());
      Intent intent;
      if(result.size() == 0) {
         intent = new Intent(this.m_context, NewPinActivity.class);
         intent.putExtra("req", RequestUserPinForAuth);
         intent.putExtra("title", "reg");
         intent.putExtra("aaid", aaid);
         intent.putExtra("addinfo", addInfo);
         intent.putExtra("receiver", this.m_activity.getResultReceiver());
         this.startActivity(intent, addInfo);
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      } else {
         int resultCode = result.getInt("resultCode");
         OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(resultCode).toString());
         ASMRegisterHandler handler;
         Message message;
         Bundle data;
         switch(resultCode) {
         case -1:
            this.returnErrorResponse();
            break;
         case 0:
            byte[] passCode = result.getByteArray(oms_c.D(""));
            String keyId = addInfo.getString("key_id");
            PinDBHelper pinDbHelper = new PinDBHelper(this.m_context);
            // storedPin is whatever PinDBHelper returns for keyId.
            byte[] storedPin = pinDbHelper.select(keyId);
            boolean matched = true;
            try {
               if(!Arrays.equals("examplevendor".getBytes(), SecureRandomSource.decrypt(passCode, storedPin))) {
                  OnePassLogger.w("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
                  matched = false;
               }
            } catch (TlvException e) {
               OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
               OnePassLogger.e("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(e.getMessage()).toString());
               matched = false;
            }

            byte[] uvToken;
            AuthVerifier tokenMaker;
            if(matched) {
               tokenMaker = new AuthVerifier();
               uvToken = tokenMaker.generateNonce(this.m_context, passCode, aaid);
            } else {
               uvToken = null;
            }

            // A null token covers two cases: a marker mismatch, and a failure inside
            // generateNonce. Both count as a wrong attempt.
            if(uvToken == null) {
               ++this.m_wrongPasscodeCnt;
               // The test is exact equality with the verify count. With a count of 5, failures one
               // to four reopen the screen, and the fifth sends verifyfail and returns. The
               // counter lives on this helper and is reset only on a match.
               if(this.m_wrongPasscodeCnt == this.mPinDesign.getVerifyCount()) {
                  handler = (ASMRegisterHandler)this.m_handler;
                  message = handler.obtainMessage();
                  data = new Bundle();
                  message.what = 3;
                  data.putBoolean("verifyfail", true);
                  message.setData(data);
                  handler.sendMessage(message);
                  OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
                  return;
               } else {
                  Intent retryIntent = new Intent(this.m_context, NewPinActivity.class);
                  // Display type 1 passes the failure count and the limit to the screen. Any other
                  // type shows a long toast built from a string resource formatted with the
                  // failure count.
                  if(OMSPinDesign.getInstance().getShowErrorMsgType() == 1) {
                     retryIntent.putExtra(oms_za.D(""), this.m_wrongPasscodeCnt);
                     retryIntent.putExtra(oms_c.D(""), this.mPinDesign.getVerifyCount());
                  } else {
                     String errorMessage = String.format(this.m_context.getResources().getString(this.getResourceId(oms_za.D(""), oms_c.D(""))), new Object[]{Integer.valueOf(this.m_wrongPasscodeCnt)});
                     Toast.makeText(this.m_context, errorMessage, Toast.LENGTH_LONG).show();
                  }

                  retryIntent.putExtra("req", RequestUserPinForAuth);
                  retryIntent.putExtra("title", "reg");
                  retryIntent.putExtra("receiver", this.m_activity.getResultReceiver());
                  this.startActivity(retryIntent, addInfo);
                  OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
                  return;
               }
            } else {
               // A match clears the failure counter, so the next verification starts from zero.
               this.m_wrongPasscodeCnt = 0;
               handler = (ASMRegisterHandler)this.m_handler;
               message = handler.obtainMessage();
               data = new Bundle();
               // Success uses what=5 here, while cancel and verify failure in this method use 3.
               message.what = 5;
               data.putBoolean("usercancel", false);
               data.putBoolean("internalerror", false);
               data.putByteArray("uvtoken", uvToken);
               data.putByteArray(oms_za.D(""), passCode);
               message.setData(data);
               handler.sendMessage(message);
            }
            break;
         case 1:
            handler = (ASMRegisterHandler)this.m_handler;
            message = handler.obtainMessage();
            message.what = 3;
            data = new Bundle();
            data.putBoolean("usercancel", true);
            message.setData(data);
            handler.sendMessage(message);
            break;
         case 5:
            handler = (ASMRegisterHandler)this.m_handler;
            message = handler.obtainMessage();
            message.what = 3;
            data = new Bundle();
            data.putBoolean("verifyfail", true);
            message.setData(data);
            handler.sendMessage(message);
         }

         OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      }

   }

   /**
    * Registers a new PIN. If OMSPinManager has an app PIN listener, the PIN is requested from it
    * and the result Bundle is ignored. Otherwise, an empty result opens the screen as request 1. A
    * resultCode of 0 stores the returned PIN data for key_id, makes a token from the returned pass
    * code, and sends message 3 with usercancel=false.
    */
   @Override
   public void openSetupDialog(final byte[] aaid, Bundle result, final Bundle addInfo) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(result).toString());
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(String.valueOf(oms_c.D("")))).append(addInfo).toString());
      IOPGetPinListener pinListener = OMSPinManager.GetIOPGetPinListener();
      byte[] certificatePin = null;
      byte[] certificateSalt;
      byte[] pinData;
      byte[] passCode;
      String keyId;
      Intent intent;
      if(pinListener != null) {
         // the PIN is delivered by the app's listener instead of the PIN screen
         IOPGetPinListener listener = OMSPinManager.GetIOPGetPinListener();
         IOPGetPinListenerResultCallBack resultCallBack = new IOPGetPinListenerResultCallBack() {
            @Override
            public void onSendPinData(byte[] pin, Bundle extra) {
               OnePassLogger.d("ASMAccessPinDlgHelper", Extension.D_4(""), oms_ui.D(""));
               OnePassLogger.d("ASMAccessPinDlgHelper", Extension.D_4(""), (new StringBuilder(String.valueOf(oms_ui.D("")))).append(pin).toString());
               // The PIN must pass checkNumToByteArray against the maximum PIN length before any
               // key is derived. A failed check is reported as a user cancel.
               if(ASMCheckUtility.checkNumToByteArray(pin, OMSPinDesign.getInstance().getPinMaxLength())) {
                  ASMAccessPinDlgHelper.this.successAutoRegist(pin, aaid, addInfo);
               } else {
                  ASMAccessPinDlgHelper.this.doCancel();
               }

               // The PIN array is cleared after both branches, so the listener must not reuse it
               // once it has been delivered.
               ByteUtils.clear(pin);
               OnePassLogger.d("ASMAccessPinDlgHelper", Extension.D_4(""), oms_ui.D(""));
            }
         };
         // Setup returns right after this call, and its outcome comes only through onSendPinData.
         listener.onSendPin(null, resultCallBack);
      } else if(result.size() == 0) {
         intent = new Intent(this.m_context, NewPinActivity.class);
         intent.putExtra("req", RequestUserPinForInit);
         intent.putExtra("title", oms_za.D(""));
         intent.putExtra("aaid", aaid);
         intent.putExtra("addinfo", addInfo);
         intent.putExtra("receiver", this.m_activity.getResultReceiver());
         this.startActivity(intent, addInfo);
      } else {
         int resultCode = result.getInt("resultCode");
         OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(resultCode).toString());
         switch(resultCode) {
         case -1:
            this.returnErrorResponse();
         case 1:
            ASMRegisterHandler cancelHandler = (ASMRegisterHandler)this.m_handler;
            Message cancelMessage = cancelHandler.obtainMessage();
            Bundle cancelData = new Bundle();
            cancelMessage.what = 3;
            cancelData.putBoolean("usercancel", true);
            cancelMessage.setData(cancelData);
            cancelHandler.sendMessage(cancelMessage);
            OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
            break;
         case 0:
            // An empty aaid means a certificate PIN stored with its salt. Any other aaid stores a
            // single PIN record.
            if(addInfo.getString("aaid").equals("")) {
               certificatePin = result.getByteArray("");
               certificateSalt = result.getByteArray("");
               pinData = null;
            } else {
               pinData = result.getByteArray("");
               certificateSalt = null;
            }

            passCode = result.getByteArray(oms_c.D(""));
            keyId = addInfo.getString("key_id");
            PinDBHelper pinDbHelper = new PinDBHelper(this.m_context);
            if(addInfo.getString("aaid").equals("")) {
               pinDbHelper.insert(keyId, certificatePin, certificateSalt);
            } else {
               pinDbHelper.insert(keyId, pinData);
               // The plain PIN bytes are zeroed once they have been handed to insert.
               Arrays.fill(pinData, (byte)0);
            }

            AuthVerifier tokenMaker = new AuthVerifier();
            byte[] uvToken = tokenMaker.generateNonce(this.m_context, passCode, aaid);
            OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(oms_c.D(""))).append(passCode).append(oms_za.D("")).append(uvToken).toString());
            // A null token shows a short toast and sends an error response. The PIN inserted above
            // stays stored.
            if(uvToken == null) {
               Toast.makeText(this.m_context, oms_c.D(""), Toast.LENGTH_SHORT).show();
               OnePassLogger.w("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
               this.returnErrorResponse();
               OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
            } else {
               ASMRegisterHandler handler = (ASMRegisterHandler)this.m_handler;
               Message message = handler.obtainMessage();
               Bundle data = new Bundle();
               message.what = 3;
               data.putBoolean("usercancel", false);
               data.putByteArray("uvtoken", uvToken);
               data.putByteArray(oms_za.D(""), passCode);
               message.setData(data);
               handler.sendMessage(message);
               OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
            }
            break;
         // Any other code ends the call without sending a message.
         default:
            OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
         }
      }

   }

   /**
    * Removes the stored PIN for key_id. An empty aaid deletes the certificate PIN and also the key
    * held by PinUtil, while any other aaid deletes the plain PIN record. It returns true in every
    * case, and the all flag is only logged.
    */
   @Override
   public boolean resetEnrollment(String aaid, boolean all, Bundle addInfo) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(aaid).toString());
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(all).toString());
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_c.D(""), (new StringBuilder(String.valueOf(oms_za.D("")))).append(addInfo).toString());
      String keyId = addInfo.getString("key_id");
      PinDBHelper pinDbHelper = new PinDBHelper(this.m_context);
      PinUtil pinUtil = PinUtil.getInstance(this.m_context);
      if(aaid.equals("")) {
         pinDbHelper.deleteCertificatePin(keyId);
         pinUtil.deleteKey();
      } else {
         pinDbHelper.delete(keyId);
      }

      OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      return true;
   }

   /**
    * Completes setup for a PIN supplied by the listener. It derives the wrap key, encrypts the
    * marker bytes under it into a pass code, stores that pass code for key_id, and makes a token
    * from the wrap key. The handler receives the wrap key, not the stored pass code, in message 3.
    */
   public void successAutoRegist(byte[] pin, byte[] aaid, Bundle addInfo) {
      OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      Bundle data = new Bundle();
      byte[] wrapKey = this.getRealWrapKey(aaid, pin);
      // A null here or from getRealPassCode means the helper has already sent the error response,
      // so it returns with no message.
      if(wrapKey == null) {
         return;
      }
      byte[] passCode = this.getRealPassCode(wrapKey);
      if(passCode == null) {
         return;
      }
      String keyId = addInfo.getString("key_id");
      PinDBHelper pinDbHelper = new PinDBHelper(this.m_context);
      pinDbHelper.insert(keyId, passCode);
      // The stored pass code and the caller's PIN are cleared before the token step. wrapKey is
      // still needed for the token and the message.
      Arrays.fill(passCode, (byte)0);
      ByteUtils.clear(pin);
      AuthVerifier tokenMaker = new AuthVerifier();
      byte[] uvToken = tokenMaker.generateNonce(this.m_context, wrapKey, aaid);
      OnePassLogger.i("ASMAccessPinDlgHelper", oms_za.D(""), (new StringBuilder(oms_c.D(""))).append(wrapKey).append(oms_za.D("")).append(uvToken).toString());
      // A null token shows a toast and sends an error response. The pass code inserted above stays
      // in PinDBHelper.
      if(uvToken == null) {
         Toast.makeText(this.m_context, oms_c.D(""), Toast.LENGTH_SHORT).show();
         OnePassLogger.w("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
         this.returnErrorResponse();
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_za.D(""), oms_c.D(""));
      } else {
         ASMRegisterHandler handler = (ASMRegisterHandler)this.m_handler;
         Message message = handler.obtainMessage();
         message.what = 3;
         data.putBoolean("usercancel", false);
         data.putByteArray("uvtoken", uvToken);
         data.putByteArray(oms_za.D(""), wrapKey);
         message.setData(data);
         handler.sendMessage(message);
         OnePassLogger.d("ASMAccessPinDlgHelper", oms_c.D(""), oms_za.D(""));
      }

   }

   /**
    * The PIN authenticator always reports true, and the bundle is not read.
    */
   @Override
   public boolean isEvaluate(Bundle bundle) {
      return true;
   }
}
