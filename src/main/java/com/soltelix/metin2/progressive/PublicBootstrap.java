/*
 * Keeps a pinned channel and application up to date by fetching, authenticating and storing signed
 * releases under a bootstrap directory. refresh recovers local state and fetches a release,
 * verifying it against that state's sequence limits. It obtains the catalogue root, opens a
 * catalogue reader over both, records them in the generation store, and recovers again to return
 * the new state. The public constructor uses one HTTPS transport as both fetcher and metadata
 * source, while the package constructor accepts any Fetcher and metadata source. Persistent state
 * lives in the "generation-state" and "metadata-cache" children of the directory.
 */
package com.soltelix.metin2.progressive;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public final class PublicBootstrap{
    /**
     * release returns raw envelope bytes, and root returns the root data for a given SHA-256 name.
     */
    interface Fetcher{byte[]release()throws Exception;byte[]root(String sha256)throws Exception;}

    private final PublicKey key;
    private final String channel;
    private final String applicationId;
    private final Fetcher fetcher;
    private final PublicCatalogueReader.MetadataSource metadata;
    private final int readerCacheBytes;
    private final PublicGenerationStore store;

    public PublicBootstrap(File bootstrapDirectory,PublicKey releaseKey,String channel,String applicationId,String endpointUrl,int catalogueCacheBytes)throws Exception{
        this(bootstrapDirectory,releaseKey,channel,applicationId,new PublicHttpsTransport(endpointUrl),catalogueCacheBytes);
    }

    /**
     * The same transport object serves both as the backing of the anonymous Fetcher and as the
     * metadata source.
     */
    private PublicBootstrap(File bootstrapDirectory,PublicKey releaseKey,String channel,String applicationId,final PublicHttpsTransport transport,int catalogueCacheBytes)throws Exception{
        this(bootstrapDirectory,releaseKey,channel,applicationId,new Fetcher(){
            public byte[]release()throws Exception{return transport.fetchRelease("release.json");}
            public byte[]root(String sha256)throws Exception{return transport.fetchRoot(sha256);}
        },transport,catalogueCacheBytes);
    }

    PublicBootstrap(File bootstrapDirectory,PublicKey releaseKey,String channel,String applicationId,Fetcher fetcher,PublicCatalogueReader.MetadataSource metadata,int catalogueCacheBytes)throws Exception{
        PublicContentIO.require(bootstrapDirectory!=null&&releaseKey!=null&&fetcher!=null&&metadata!=null&&catalogueCacheBytes>=0&&catalogueCacheBytes<=8388608,"Invalid public bootstrap options");
        PublicContentIO.require(channel!=null&&channel.matches("[A-Za-z0-9_.-]{1,128}")&&applicationId!=null&&applicationId.length()<=255&&applicationId.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"),"Missing pinned bootstrap identity");
        byte[]encoded=releaseKey.getEncoded();
        PublicContentIO.require(encoded!=null&&encoded.length<=16384,"Invalid pinned RSA key encoding");
        // The stored key is rebuilt from a clone of the X.509 encoding, so it does not share the
        // caller's key object.
        key=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded.clone()));
        PublicContentIO.require(key instanceof RSAPublicKey&&((RSAPublicKey)key).getModulus().bitLength()>=2048,"Pinned bootstrap RSA key required");
        File root=bootstrapDirectory.getCanonicalFile();
        // The canonical path must equal the absolute path, so a directory reached through a
        // symlink or a ".." segment is refused.
        PublicContentIO.require(root.equals(bootstrapDirectory.getAbsoluteFile()),"Public bootstrap directory must be canonical and private");
        PublicContentIO.require(root.isDirectory()||root.mkdirs(),"Cannot create public bootstrap directory");
        this.channel=channel;this.applicationId=applicationId;this.fetcher=fetcher;this.readerCacheBytes=catalogueCacheBytes;
        this.store=new PublicGenerationStore(child(root,"generation-state"),channel,applicationId);
        this.metadata=new PublicMetadataCache(child(root,"metadata-cache"),metadata);
    }

    private static File child(File parent,String name)throws IOException{
        File value=new File(parent,name);
        // The same canonical-path test applies to each child, so a symlinked "generation-state" or
        // "metadata-cache" is refused.
        PublicContentIO.require(value.getCanonicalFile().equals(value.getAbsoluteFile()),"Public bootstrap child symlink rejected");
        return value;
    }

    /**
     * It uses isInterrupted, which leaves the thread's interrupt flag set when it throws.
     */
    private static void check(PublicObjectCache.Cancellation cancellation)throws IOException{
        PublicContentIO.require(cancellation!=null,"Missing bootstrap cancellation");
        if(cancellation.cancelled()||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Public bootstrap cancelled");
    }

    /**
     * Stored generations are reopened with minimum sequence 0 and a null accepted digest, so local
     * recovery does not apply the network sequence limits.
     */
    private PublicCatalogueReader stored(byte[]release,byte[]root)throws Exception{return PublicCatalogueReader.open(release,root,key,channel,applicationId,0,null,metadata,readerCacheBytes);}

    public PublicGenerationStore.Recovery recoverLocal()throws Exception{return store.recover(this::stored);}

    /**
     * Refreshes with a cancellation that never fires.
     */
    public PublicGenerationStore.Recovery refresh()throws Exception{return refresh(()->false);}

    public PublicGenerationStore.Recovery refresh(PublicObjectCache.Cancellation cancellation)throws Exception{
        check(cancellation);
        // The recovered state supplies the minimum sequence and accepted payload digest that the
        // new release must satisfy.
        PublicGenerationStore.Recovery current=recoverLocal();
        check(cancellation);
        byte[]release=fetcher.release();
        check(cancellation);
        PublicAuthenticatedRelease signed=PublicAuthenticatedRelease.verify(release,key,channel,applicationId,current.networkMinimumSequence,current.networkPayloadSha256);
        check(cancellation);
        // When the signed root digest equals the current metadata candidate's root, that
        // candidate's authenticated root is reused and no root fetch happens.
        byte[]rootData=current.metadataCandidate!=null&&signed.rootSha256.equals(current.metadataCandidate.rootSha256)?current.metadataCandidate.authenticatedRootCopy():fetcher.root(signed.rootSha256);
        check(cancellation);
        byte[]releaseData=signed.envelopeCopy();
        // The reader repeats the release checks with the same limits and takes the verified
        // envelope copy together with the root data.
        PublicCatalogueReader candidate=PublicCatalogueReader.open(releaseData,rootData,key,channel,applicationId,current.networkMinimumSequence,current.networkPayloadSha256,metadata,readerCacheBytes);
        check(cancellation);
        // The prepared release is recorded before recoverLocal runs again, so the returned state
        // reflects it.
        store.rememberPrepared(candidate,releaseData,rootData,current);
        PublicGenerationStore.Recovery next=recoverLocal();
        // The new candidate keeps metadata carried over from the previous candidate, if any.
        if(next.metadataCandidate!=null)next.metadataCandidate.retainMetadataFrom(current.metadataCandidate);
        return next;
    }
}
