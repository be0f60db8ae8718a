/*
 * Turns the append jobs of an InfoJob into a list of command objects and serializes them through
 * CustomCmdsContext.toJSONB64. buildCommands walks the jobs in order and asks buildCommand for one
 * object per job, dropping any null result, so unknown job names and jobs whose branch stops early
 * leave no command. buildCommand switches on the job name and fills a context object from the
 * Android Context, the Bundle, OPDataManager and the key managers. Several branches also change
 * stored key state, such as token keys, the key alias and the write flag, so the job order fixes
 * both the command order and the order of those side effects.
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.content.Context;
import android.os.Bundle;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.SignJobHandler;
import com.dalleria.touchen.onepass.sdk.context.BioTokenSaveContext;
import com.dalleria.touchen.onepass.sdk.context.BioTokenSelectContext;
import com.dalleria.touchen.onepass.sdk.context.CustomCmdsContext;
import com.dalleria.touchen.onepass.sdk.context.DeviceInfoUpdateContext;
import com.dalleria.touchen.onepass.sdk.context.IdentityConfirmationContext;
import com.dalleria.touchen.onepass.sdk.context.InfoSecureChannelContext;
import com.dalleria.touchen.onepass.sdk.context.IssueCertContext;
import com.dalleria.touchen.onepass.sdk.context.IssueInfoContext;
import com.dalleria.touchen.onepass.sdk.context.RevokeCertContext;
import com.dalleria.touchen.onepass.sdk.context.SimpleAuthContext;
import com.dalleria.touchen.onepass.sdk.context.TokenSaveContext;
import com.dalleria.touchen.onepass.sdk.context.TokenSelectContext;
import com.dalleria.touchen.onepass.sdk.context.UpdateCertContext;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.structs.AppendJob;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AuthKeyManager;
import com.dalleria.touchen.onepass.sdk.tokenmanager.OPKeyStoreHandler;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import java.util.Arrays;

public class ChallengeDataBuilder {
    private static final String LOG_TAG = "RaonCommonFunction";

    /**
     * Returns the Base64 JSON of every built command in job order. The Bundle may be null and is
     * handed to each job, and a null job list yields the serialization of a CustomCmdsContext with
     * no commands added.
     */
    public static String buildCommands(InfoJob infojob, Context con, Bundle info) {
        Object byteCmd;
        OnePassLogger.d(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
        AppendJob[] jobs = infojob.getAppendJobList();
        CustomCmdsContext cmds = new CustomCmdsContext();
        if (jobs != null) {
            for (AppendJob appendJob : jobs) {
                byteCmd = buildCommand(appendJob, con, info);
                // A null result means the job was skipped, either for an unknown name or for a
                // branch that stopped early, so it adds nothing to the list.
                if (byteCmd != null) {
                    cmds.addCommand(byteCmd);
                }
            }
        } else {
            OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
        }
        OnePassLogger.d(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
        return cmds.toJSONB64();
    }

    /**
     * Returns the command object for one job, or null. A null job name would make the string
     * switch throw NullPointerException before any case runs.
     */
    private static Object buildCommand(AppendJob appendJob, Context con, Bundle info) {
        OnePassLogger.d(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
        String jobName = appendJob.getJob();
        OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble("") + jobName);
        Object cmd = null;
        switch (jobName) {
            case "simpleCert": {
                SimpleAuthContext simpleAuth = new SimpleAuthContext(con);
                // The transaction id of the simple auth request is the current auth id kept by
                // OPDataManager.
                simpleAuth.setTrId(OPDataManager.getAuthId());
                cmd = simpleAuth.getObject();
                break;
            }
            case "deviceInfoReg": {
                DeviceInfoUpdateContext deviceInfo = new DeviceInfoUpdateContext();
                deviceInfo.init(con);
                deviceInfo.setPushId(OPDataManager.getUrl());
                cmd = deviceInfo.getObject();
                break;
            }
            case "tokenSave": {
                OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
                TokenSaveContext tokenSave = new TokenSaveContext();
                AuthKeyManager authKeyManager = new AuthKeyManager(con);
                InfoSecureChannelContext secureChannel = appendJob.getSecureChannel();
                // Without a secure channel nothing is sealed, cmd stays null and the job is
                // dropped; the write flag set further down is then left unchanged.
                if (secureChannel == null) {
                    OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
                    break;
                }
                OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(con);
                tokenSave.setSecureChannelVersion("");
                tokenSave.setTokenSN(AuthKeyManager.getAccountId());
                // The device public key is sent as URL-safe Base64 of its encoded form. Unlike the
                // bio branch, an exception here is not caught and escapes buildCommands.
                tokenSave.setDevicePuk(Base64Wrapper.encodeUrlSafeToString(keyStoreHandler.getPublicKey2().getEncoded()));
                // Write access is switched on before sealData, and this method never switches it
                // back off.
                AuthKeyManager.setWriteEnabled(true);
                // The account id is sealed for the server with the server public key and the nonce
                // carried by the secure channel.
                tokenSave.setSecureToken(authKeyManager.sealData(secureChannel.getServerPukToByte(),
                        AuthKeyManager.getAccountId(), secureChannel.getNonce()));
                tokenSave.setPackageNm(OPDataManager.getMessage());
                cmd = tokenSave.getObject();
                break;
            }
            case "bioTokenSave": {
                OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
                BioTokenSaveContext bioTokenSave = new BioTokenSaveContext();
                OPBioAuthKeyManager manager = OPBioAuthKeyManager.getInstance(con);
                InfoSecureChannelContext secureChannel = appendJob.getSecureChannel();
                if (secureChannel == null) {
                    OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
                    break;
                }
                OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(con, true);
                bioTokenSave.setSecureChannelVersion("");
                bioTokenSave.setTokenSN(manager.getKeyAlias());
                // A failure reading the bio public key is logged and swallowed, so the command is
                // still built without setDevicePuk having been called.
                try {
                    bioTokenSave.setDevicePuk(Base64Wrapper.encodeUrlSafeToString(keyStoreHandler.getPublicKey2().getEncoded()));
                } catch (Exception e) {
                    OnePassLogger.e(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble("") + e.getMessage());
                }
                // Here the bio key alias, not the account id, is encrypted for the server with the
                // channel's key and nonce.
                bioTokenSave.setSecureToken(manager.encryptData(secureChannel.getServerPukToByte(),
                        manager.getKeyAlias(), secureChannel.getNonce()));
                bioTokenSave.setPackageNm(OPDataManager.getMessage());
                cmd = bioTokenSave.getObject();
                break;
            }
            case "tokenSelect": {
                TokenSelectContext tokenSelect = new TokenSelectContext();
                tokenSelect.setSecureChannelVersion("");
                tokenSelect.setTokenSN(AuthKeyManager.getAccountId());
                tokenSelect.setPackageNm(OPDataManager.getMessage());
                // The nonce is the URL-safe Base64 of the Bundle string's bytes in the platform
                // default charset; a null Bundle uses the fallback literal instead.
                tokenSelect.setNonce(Base64Wrapper.encodeUrlSafeToString((info != null ? info.getString(SignJobHandler.unscrambleString("")) : "")
                        .getBytes()));
                cmd = tokenSelect.getObject();
                break;
            }
            case "bioTokenSelect": {
                OnePassLogger.i(LOG_TAG, AesCrypter.unscramble(""), SignJobHandler.unscrambleString(""));
                BioTokenSelectContext bioTokenSelect = new BioTokenSelectContext();
                bioTokenSelect.setSecureChannelVersion("");
                bioTokenSelect.setTokenSN(AuthKeyManager.getAccountId());
                bioTokenSelect.setPackageNm(OPDataManager.getMessage());
                // Uses the same nonce encoding as tokenSelect, but the Bundle key comes from
                // AesCrypter rather than SignJobHandler. The token serial is still the account id,
                // not the bio key alias.
                bioTokenSelect.setNonce(Base64Wrapper.encodeUrlSafeToString((info != null ? info.getString(AesCrypter.unscramble("")) : "")
                        .getBytes()));
                cmd = bioTokenSelect.getObject();
                break;
            }
            case "issueCert": {
                OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
                AdditionalIssueInfoContext issueInfo = appendJob.getIssueInfo();
                // The job must carry issue info, as it is dereferenced without a check. Only the
                // two issue types tested here go on; any other leaves cmd null.
                if (!"".equals(issueInfo.getIssueType()) && !SignJobHandler.unscrambleString("").equals(issueInfo.getIssueType())) {
                    break;
                }
                // generateKeyPair runs after setIssueInfo and before getPublicKeyHASH, and that
                // hash goes both into the request and into the key registration below.
                OPCertManagerHelper certManager = OPCertManagerHelper.getInstance(issueInfo.getIssueType(), con);
                certManager.setIssueInfo(issueInfo);
                RaonUtil.checkTimeStart(AesCrypter.unscramble(""));
                certManager.generateKeyPair();
                RaonUtil.checkTimeEnd(SignJobHandler.unscrambleString(""));
                IssueCertContext issueCert = new IssueCertContext();
                IssueInfoContext issueInfoContext = new IssueInfoContext();
                issueInfoContext.setRefNumber(issueInfo.getRefNumber());
                issueInfoContext.setCaCode(issueInfo.getCaCode());
                issueInfoContext.setRlCode(issueInfo.getRlCode());
                issueInfoContext.setRlAddress(issueInfo.getRlAddress());
                issueInfoContext.setIssueType(issueInfo.getIssueType());
                issueInfoContext.setAuthCode(issueInfo.getAuthCode());
                issueInfoContext.setPukHash(certManager.getPublicKeyHASH());
                issueInfoContext.setEvid(null);
                issueCert.setIssueInfoContext(issueInfoContext);
                cmd = issueCert.getObject();
                // After the request is built, a fresh 32-byte random token key is registered under
                // the new public key hash, a record is inserted for it and the hash becomes the
                // current key alias. All of this happens while the command is being built, not
                // after a reply.
                OPBioAuthKeyManager manager = OPBioAuthKeyManager.getInstance(con);
                String publicKeyHash = certManager.getPublicKeyHASH();
                byte[] tokenKey = new RandomByteGenerator().nextBytes(32);
                manager.registerKey(publicKeyHash, tokenKey);
                // the key is wiped from memory once stored
                Arrays.fill(tokenKey, (byte) 0);
                manager.insertRecord(publicKeyHash);
                manager.setKeyAlias(publicKeyHash);
                break;
            }
            case "revokeCert": {
                OnePassLogger.i(LOG_TAG, AesCrypter.unscramble(""), SignJobHandler.unscrambleString(""));
                AdditionalCertInfoContext[] certInfos = appendJob.getCertInfo();
                // A null certInfo array would throw. The first entry with an accepted issue type
                // yields a single revoke command; its break only leaves the loop, and the
                // following break ends the case. With no match, cmd stays null.
                for (AdditionalCertInfoContext certInfo : certInfos) {
                    if ("".equals(certInfo.getIssueType()) || AesCrypter.unscramble("").equals(certInfo.getIssueType())) {
                        cmd = new RevokeCertContext().getObject();
                        break;
                    }
                }
                break;
            }
            case "updateCert": {
                OnePassLogger.i(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
                AdditionalIssueInfoContext issueInfo = appendJob.getIssueInfo();
                if (!"".equals(issueInfo.getIssueType()) && !SignJobHandler.unscrambleString("").equals(issueInfo.getIssueType())) {
                    break;
                }
                OPCertManagerHelper certManager = OPCertManagerHelper.getInstance(issueInfo.getIssueType(), con);
                certManager.setIssueInfo(issueInfo);
                RaonUtil.checkTimeStart("updateCert");
                certManager.generateKeyPair();
                RaonUtil.checkTimeEnd("updateCert");
                UpdateCertContext updateCert = new UpdateCertContext();
                IssueInfoContext issueInfoContext = new IssueInfoContext();
                // The renewal request carries only issue type, CA code and public key hash, fewer
                // fields than issueCert.
                issueInfoContext.setIssueType(issueInfo.getIssueType());
                issueInfoContext.setCaCode(issueInfo.getCaCode());
                issueInfoContext.setPukHash(certManager.getPublicKeyHASH());
                updateCert.setIssueInfoContext(issueInfoContext);
                cmd = updateCert.getObject();
                OPBioAuthKeyManager manager = OPBioAuthKeyManager.getInstance(con);
                String publicKeyHash = certManager.getPublicKeyHASH();
                AdditionalIssueInfoContext currentIssueInfo = appendJob.getIssueInfo();
                if (currentIssueInfo != null) {
                    String secureToken = currentIssueInfo.getSecureToken();
                    AdditionalCertInfoContext certInfo = currentIssueInfo.getCertInfo();
                    // With both a secure token and cert info, the manager is loaded with the auth
                    // id as secret, the decoded token as seed, and the cert info with its token
                    // serial as alias. Otherwise it keeps its earlier state, and the old-token
                    // values below are read from that state.
                    if (secureToken != null && certInfo != null) {
                        OnePassLogger.i(LOG_TAG, AesCrypter.unscramble(""),
                                SignJobHandler.unscrambleString("") + certInfo.toString());
                        manager.setSecret(OPDataManager.getAuthId());
                        manager.setSeed(Base64Wrapper.decodeUrlSafeFromString(secureToken));
                        manager.setCertInfo(certInfo);
                        manager.setKeyAlias(certInfo.getTokenSN());
                    }
                } else {
                    OnePassLogger.e(LOG_TAG, AesCrypter.unscramble(""), SignJobHandler.unscrambleString(""));
                }
                // The old seed, certificate, encrypted private key and alias must be handed over
                // before setKeyAlias below replaces the alias read here.
                certManager.setOldTokenData(manager.getSeed());
                certManager.setOldCertificate(manager.loadCertificate());
                certManager.setOldEncPrivateKey(manager.getEncPrivateKey());
                certManager.setOldTokenKey(manager.getKeyAlias());
                // As in issueCert, a new 32-byte token key is registered and recorded under the
                // new public key hash, which then becomes the key alias.
                byte[] tokenKey = new RandomByteGenerator().nextBytes(32);
                manager.registerKey(publicKeyHash, tokenKey);
                // the key is wiped from memory once stored
                Arrays.fill(tokenKey, (byte) 0);
                manager.insertRecord(publicKeyHash);
                manager.setKeyAlias(publicKeyHash);
                break;
            }
            case "identityConfirmation": {
                OnePassLogger.i(LOG_TAG, AesCrypter.unscramble(""), SignJobHandler.unscrambleString(""));
                IdentityConfirmationContext icInfo = appendJob.getIcInfo();
                // A missing icInfo is replaced by a fresh context, so this job produces a command
                // whenever it is reached.
                if (icInfo == null) {
                    icInfo = new IdentityConfirmationContext();
                }
                icInfo.setDeviceMac(RaonUtil.getDeviceID(con));
                icInfo.setLoginId(OPDataManager.getUserName());
                // A null Bundle gives the fallback literal; a Bundle without the key gives a null
                // uid.
                icInfo.setUid(info != null ? info.getString(AesCrypter.unscramble("")) : "");
                cmd = icInfo.getObject();
                break;
            }
            default:
                break;
        }
        OnePassLogger.d(LOG_TAG, SignJobHandler.unscrambleString(""), AesCrypter.unscramble(""));
        return cmd;
    }
}
