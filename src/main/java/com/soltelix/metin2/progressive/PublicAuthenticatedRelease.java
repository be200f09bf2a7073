/*
 * Turns a signed release envelope into an immutable record of the release it authenticates. The
 * envelope is a JSON wrapper with base64 "payload" and "signature" fields. verify checks the
 * signature over the decoded payload with SHA256withRSA and a pinned RSA key of at least 2048
 * bits, then parses the payload and matches it to the pinned channel and application id. All
 * checks run before the private constructor is reached, so every field of an instance comes from
 * an authenticated payload.
 */
package com.soltelix.metin2.progressive;

import android.util.Base64;

import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

public final class PublicAuthenticatedRelease{
    private final byte[]envelope;
    public final String channel;
    public final String applicationId;
    public final String rootSha256;
    public final String payloadSha256;
    public final long sequence;
    public final long authVersion;
    public final String bundleManifestSha256;
    public final String envelopeSha256;
    /**
     * envelopeSha256 covers the whole stored envelope, signature included, while payloadSha256
     * covers only the decoded payload bytes that were signed.
     */
    private PublicAuthenticatedRelease(byte[]envelope,String channel,String applicationId,String rootSha256,String payloadSha256,long sequence,long authVersion,String bundleManifestSha256)throws Exception{this.envelope=envelope;this.channel=channel;this.applicationId=applicationId;this.rootSha256=rootSha256;this.payloadSha256=payloadSha256;this.sequence=sequence;this.authVersion=authVersion;this.bundleManifestSha256=bundleManifestSha256;this.envelopeSha256=PublicContentIO.sha(envelope);}
    /**
     * Returns a clone, so callers cannot alter the stored envelope bytes.
     */
    public byte[]envelopeCopy(){return envelope.clone();}
    public static PublicAuthenticatedRelease verify(byte[]envelope,PublicKey key,String pinnedChannel,String pinnedApplicationId,long minimumSequence,String acceptedSequencePayloadSha256)throws Exception{
        PublicContentIO.require(envelope!=null&&envelope.length<=65536,"Public release bounds");
        // From here on only this private copy is parsed and stored, so later changes to the
        // caller's array cannot affect what was verified.
        byte[]release=envelope.clone();
        PublicContentIO.require(pinnedChannel!=null&&pinnedChannel.matches("[A-Za-z0-9_.-]{1,128}")&&pinnedApplicationId!=null&&pinnedApplicationId.length()<=255&&pinnedApplicationId.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"),"Missing pinned release identity");
        PublicContentIO.require(minimumSequence>=0,"Invalid release minimum sequence");
        // The accepted digest must be a valid hash name only when minimumSequence is positive. At
        // zero it may be null, because a signed sequence is at least 1 and can never equal the
        // minimum at the reuse check below.
        if(minimumSequence>0)PublicContentIO.hashName(acceptedSequencePayloadSha256);
        PublicContentIO.require(key instanceof RSAPublicKey&&((RSAPublicKey)key).getModulus().bitLength()>=2048,"Pinned RSA release key required");
        Object value=PublicJson.parse(release,61440);
        PublicContentIO.require(value instanceof JSONObject,"Invalid signed release envelope");
        JSONObject wrap=(JSONObject)value;
        String encodedPayload=PublicJson.string(wrap,"payload");
        String encodedSignature=PublicJson.string(wrap,"signature");
        // The payload and signature strings must use only the standard base64 alphabet with at
        // most two padding characters before they are decoded.
        PublicContentIO.require(encodedPayload.matches("[A-Za-z0-9+/]*={0,2}")&&encodedSignature.matches("[A-Za-z0-9+/]*={0,2}"),"Invalid release base64");
        byte[]payload=Base64.decode(encodedPayload,Base64.NO_WRAP);
        byte[]signature=Base64.decode(encodedSignature,Base64.NO_WRAP);
        Signature verifier=Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        // The signature is verified over the raw decoded payload, so the payload JSON is
        // interpreted only after it is authenticated.
        PublicContentIO.require(verifier.verify(signature),"Invalid public release signature");
        Object payloadValue=PublicJson.parse(payload);
        PublicContentIO.require(payloadValue instanceof JSONObject,"Invalid authenticated release payload");
        JSONObject signed=(JSONObject)payloadValue;
        // The schema must be exactly 1, and protocol, reader, channel and applicationId must all
        // match exact strings or the pinned identity.
        PublicContentIO.require(PublicJson.integer(signed,"schema",1,1)==1&&PublicJson.string(signed,"protocol").equals("soltelix-progressive-v1")&&PublicJson.string(signed,"reader").equals("public_progressive_v1")&&PublicJson.string(signed,"channel").equals(pinnedChannel)&&PublicJson.string(signed,"applicationId").equals(pinnedApplicationId),"Wrong authenticated release channel, application or reader");
        long sequence=PublicJson.integer(signed,"sequence",1,Long.MAX_VALUE);
        String payloadDigest=PublicContentIO.sha(payload);
        String rootDigest=PublicJson.string(signed,"rootSha256");
        PublicContentIO.hashName(rootDigest);
        PublicContentIO.require(sequence>=minimumSequence,"Public release rollback rejected before root fetch");
        // With minimum 7 and accepted digest D, sequence 6 fails the previous check, sequence 7
        // passes only if the payload digest equals D, and sequence 8 passes on either check.
        PublicContentIO.require(sequence!=minimumSequence||payloadDigest.equals(acceptedSequencePayloadSha256),"Public release sequence reused for another payload");
        // authVersion is optional: if absent it is 0, and if present it must be between 1 and
        // 2^32-1.
        long authVersion=signed.has("authVersion")?PublicJson.integer(signed,"authVersion",1,0xffffffffL):0;
        String bundleManifestSha256=null;
        // bundleManifestSha256 stays null when the payload has no such field, and otherwise must
        // be a valid hash name.
        if(signed.has("bundleManifestSha256")){
            bundleManifestSha256=PublicJson.string(signed,"bundleManifestSha256");
            PublicContentIO.hashName(bundleManifestSha256);
        }
        return new PublicAuthenticatedRelease(release,pinnedChannel,pinnedApplicationId,rootDigest,payloadDigest,sequence,authVersion,bundleManifestSha256);
    }
}
