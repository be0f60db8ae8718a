/*
 * Models an authentication request message. The constructor presets the header op to "Auth",
 * setChallenge stores a challenge as URL-safe Base64, and validate checks the header, challenge
 * and policy. Serialization wraps this object in a one-element JSON array, and fromJson2 reads
 * element 0 of such an array and copies its four fields into this instance.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AuthenticationRequest implements UAFObject {


    private OperationHeader header;
    private String challenge;
    private Transaction[] transaction;
    private Policy policy;
    public AuthenticationRequest(){
        header=new OperationHeader();
        header.setOp("Auth");
    }

    public String getChallenge() {
        return challenge;
    }

    @Override
    public String toJson10() {
        // Wrapping in a one-element array makes the output a JSON array, which is the shape
        // fromJson2 expects on input.
        AuthenticationRequest[] array = {this};
        return GsonHolder.GSON.toJson(array);
    }


    public void setOperation(String op){
        header.setAppID(op);
    }
    @Override
    public void fromJson2(String json) {
        // An empty JSON array throws ArrayIndexOutOfBoundsException, and any elements after the
        // first are ignored.
        AuthenticationRequest auth = GsonHolder.GSON.fromJson(json,AuthenticationRequest[].class)[0];
        this.header=auth.getHeader();
        this.challenge=auth.getChallenge();
        this.transaction=auth.getTransaction();
        this.policy=auth.getPolicy();
    }

    @Override
    public void validate() throws InvalidException {
        ObjectCheck check = new ObjectCheck(this.getClass().getName());
        check.setObj(header);
        check.checkNotNull();
        // The null check above runs first, so header.validate() is never called on null.
        header.validate();

        check.setObj(challenge);
        check.checkNotNull();
        check.checkNotEmpty();

        check.setObj(policy);
        check.checkNotNull();
    }

    public OperationHeader getHeader() {
        return header;
    }

    public void setHeader(OperationHeader header) {
        this.header = header;
    }

    /**
     * Any non-null challenge, including an empty array, is encoded as given; only null triggers
     * random generation.
     */
    public void setChallenge(byte[] challenge) {
        if (challenge==null) {
            // no challenge given: generate 32 random bytes
            byte[] bytes = new byte[Operation.ChallengeSize];
            try {
                CryptoHelper.fillRandomBytes(bytes);
            } catch (AuthException e) {
                e.printStackTrace();
            }
            this.challenge = Base64Wrapper.encodeUrlSafeToString(bytes);
        }
        else
            this.challenge = Base64Wrapper.encodeUrlSafeToString(challenge);
    }

    public Transaction[] getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction[] transaction) {
        this.transaction = transaction;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }
}
