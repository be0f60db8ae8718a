/*
 * Dispatches operation requests posted by OnePassManager according to the message code. Each time
 * it derives a callback key from the caller id in the bundle and builds an Intent from the
 * manager's current settings. Codes 10000 and 10001 launch an operation either in-process through
 * a new OnePassMainController or as a separate OPBackgroundActivity, and 10002 launches a
 * DiscoveryController. Manager fields are read when the message is handled, not when it is posted,
 * so settings changed in between take effect. Unknown codes do nothing.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.protocol.Operation;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.tokenmanager.CertificateUtil;

/**
 * Handles the operation requests posted by {@link OnePassManager}.
 */
class OnePassMessageHandler extends OPHandler {
    /**
     * The {@link OnePassManager} that owns this {@link OnePassMessageHandler}.
     */
    final OnePassManager manager;

    /**
     * @param manager The {@link OnePassManager} that owns this {@link OnePassMessageHandler}.
     */
    OnePassMessageHandler(OnePassManager manager) {
        this.manager = manager;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Messages {@code 10000} and {@code 10001} start an operation either through
     * {@link OPBackgroundActivity} or through {@link OnePassMainController}; message
     * {@code 10002} starts a discovery.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        OnePassLogger.d("", CertificateUtil.unscramble(""), Operation.unscramble(""));

        Bundle data = msg.getData();
        // This caller id feeds createCallbackKey in each of the three handled cases.
        int who = data.getInt("");
        OnePassLogger.i("", CertificateUtil.unscramble(""), Operation.unscramble("") + msg.what);

        Intent startIntent;
        String callbackKey;

        switch (msg.what) {
            case 10000:
                String authId = data.getString(Operation.unscramble(""));
                int QoP = data.getInt(CertificateUtil.unscramble(""));
                callbackKey = manager.createCallbackKey(who, authId);

                // Decide the Intent for the operation.
                if (manager.progressResId == -1 && manager.appContext instanceof Activity) {
                    // The empty Intent is used only when there is no progress resource (-1) and
                    // the context is an Activity. That combination always takes the in-process
                    // branch below, where OnePassMainController receives the Intent rather than it
                    // being launched, so no target component is needed.
                    startIntent = new Intent();
                } else {
                    startIntent = new Intent(manager.appContext, OPBackgroundActivity.class);
                }

                // A QoP below zero is replaced by the value 5, stored under one of two keys
                // depending on manager.requestPending. A QoP of zero or above is passed through as
                // is.
                if (QoP < 0) {
                    if (manager.requestPending) {
                        startIntent.putExtra(Operation.unscramble(""), 5);
                    } else {
                        startIntent.putExtra(CertificateUtil.unscramble(""), 5);
                    }
                } else {
                    startIntent.putExtra(Operation.unscramble(""), QoP);
                }

                startIntent.putExtra(CertificateUtil.unscramble(""), callbackKey);
                startIntent.putExtra(Operation.unscramble(""), manager.progressResId);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.plainDataVisible);
                startIntent.putExtra(Operation.unscramble(""), manager.plainDataEncoding);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.uid);
                if (manager.plainDataToCompare != null) // Added only if set.
                    startIntent.putExtra(Operation.unscramble(""), manager.plainDataToCompare);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.asmProcessToken);
                startIntent.putExtra(Operation.unscramble(""), manager.customViewEnabled);
                // The auth id and base URL are stored through the static OPDataManager and
                // ServerConfig setters before either launch path runs.
                OPDataManager.setAuthId(authId);
                ServerConfig.setBaseUrl(manager.topsUrl);
                // Operator precedence makes this customViewEnabled || (progressResId == -1 &&
                // Activity context). The in-process path registers the lifecycle observer first,
                // then replaces any earlier OnePassMainController with a new one and starts it
                // with the Intent.
                if (manager.customViewEnabled || manager.progressResId == -1 && manager.appContext instanceof Activity) {
                    manager.lifeCycle.addObserver();
                    manager.asmManager = null;
                    manager.asmManager = new OnePassMainController();
                    manager.asmManager.start(startIntent, manager.appContext);
                } else {
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK, so the flag is always added here. When the context
                    // is an Activity, overridePendingTransition(0, 0) suppresses the transition
                    // animation.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    manager.appContext.startActivity(startIntent);
                    if (manager.appContext instanceof Activity)
                        ((Activity) manager.appContext).overridePendingTransition(0, 0);
                }
                break;

            case 10001:
                // In this case the callback key is built from scalableUuid instead of an auth id.
                String scalableUuid = data.getString(CertificateUtil.unscramble(""));
                String scalableToken = data.getString(Operation.unscramble(""));
                String aaid = data.getString(CertificateUtil.unscramble(""));
                Bundle pluginData = data.getBundle(Operation.unscramble(""));
                callbackKey = manager.createCallbackKey(who, scalableUuid);

                // Decide the Intent for the operation.
                if (manager.progressResId == -1 && manager.appContext instanceof Activity) {
                    startIntent = new Intent();
                } else {
                    startIntent = new Intent(manager.appContext, OPBackgroundActivity.class);
                }

                // The fixed value 6 is stored first, unlike the QoP handling in case 10000. The
                // server, user and display settings are then copied from the manager.
                startIntent.putExtra(CertificateUtil.unscramble(""), 6);
                startIntent.putExtra(Operation.unscramble(""), manager.topsUrl);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.serverPath);
                startIntent.putExtra(Operation.unscramble(""), scalableUuid);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.userAgent);
                startIntent.putExtra(Operation.unscramble(""), manager.userID);
                startIntent.putExtra(CertificateUtil.unscramble(""), scalableToken);
                startIntent.putExtra(Operation.unscramble(""), aaid);
                startIntent.putExtra(CertificateUtil.unscramble(""), callbackKey);
                startIntent.putExtra(Operation.unscramble(""), manager.verifyType);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.progressResId);
                startIntent.putExtra(Operation.unscramble(""), manager.plainDataVisible);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.plainDataEncoding);
                startIntent.putExtra(Operation.unscramble(""), manager.asmProcessToken);
                startIntent.putExtra(CertificateUtil.unscramble(""), manager.customViewEnabled);
                // pluginData entries are merged last, so a plugin key equal to one set above
                // replaces that value.
                if (pluginData != null) startIntent.putExtras(pluginData);
                // The launch choice is the same as in case 10000.
                if (manager.customViewEnabled || manager.progressResId == -1 && manager.appContext instanceof Activity) {
                    manager.lifeCycle.addObserver();
                    manager.asmManager = null;
                    manager.asmManager = new OnePassMainController();
                    manager.asmManager.start(startIntent, manager.appContext);
                } else {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    manager.appContext.startActivity(startIntent);
                    if (manager.appContext instanceof Activity)
                        ((Activity) manager.appContext).overridePendingTransition(0, 0);
                }
                break;

            /* Request to perform Discovery. */
            case 10002:
                // Discovery has no auth id, so null is passed as the second part of the callback
                // key.
                callbackKey = manager.createCallbackKey(who, null);
                // Discovery always runs through a new DiscoveryController, with a plain Intent
                // carrying the value 5, the callback key, a string array from the request bundle
                // and the progress resource.
                Intent discoverIntent = new Intent();
                discoverIntent.putExtra(CertificateUtil.unscramble(""), 5);
                discoverIntent.putExtra(Operation.unscramble(""), callbackKey);
                discoverIntent.putExtra(CertificateUtil.unscramble(""), data.getStringArray(Operation.unscramble("")));
                discoverIntent.putExtra(CertificateUtil.unscramble(""), manager.progressResId);
                new DiscoveryController().start(discoverIntent, manager.appContext);
                break;

            default:
                break;
        }

        OnePassLogger.d("", Operation.unscramble(""), CertificateUtil.unscramble(""));
    }
}
