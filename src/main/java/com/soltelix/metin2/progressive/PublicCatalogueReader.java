/*
 * Opens a release-bound catalogue and serves records from its metadata shards. The root JSON is
 * accepted only when its hash matches the verified release envelope. Its shard descriptors are
 * then indexed by family, and no two hex prefixes in a family may overlap. A lookup hashes the key
 * with PublicContentIO.sha and picks the one shard whose prefix starts that hash. Each shard is
 * read from the MetadataSource and checked by stored size and hash, by codec and by decoded size
 * and hash before its [key, value] pairs are validated per family. Loaded shards go into a
 * byte-bounded, access-ordered cache, and every public entry point is synchronized because the
 * cache and cachedBytes are shared.
 */
package com.soltelix.metin2.progressive;

import android.os.Build;
import android.system.ErrnoException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lookup for a signed catalogue root and its authenticated metadata shards. */
public final class PublicCatalogueReader {
    /**
     * Opens a shard by its path under metadata/; load closes the returned stream through
     * try-with-resources.
     */
    public interface MetadataSource { InputStream open(String relativePath) throws Exception; }
    /**
     * Receives each record key with a copied value, so changes made by the visitor never reach
     * cached records.
     */
    public interface RecordVisitor { void accept(String key, Object value) throws Exception; }

    /**
     * ROOT_LIMIT bounds the root bytes and also the cache byte budget, while SHARD_LIMIT bounds
     * both the stored shard size and the declared decoded cap.
     */
    private static final int ROOT_LIMIT = 8 * 1024 * 1024; private static final int SHARD_LIMIT = 2 * 1024 * 1024;
    /**
     * A root must declare shards for exactly these families; any other family name is rejected per
     * descriptor.
     */
    private static final Set<String> FAMILIES = new HashSet<>(Arrays.asList("objects","paths","dependencies","groups","blockers"));
    /**
     * sha and size describe the bytes as stored, while decodedSha and decodedSize describe them
     * after the codec is undone.
     */
    private static final class Descriptor { String family, prefix, path, sha, decodedSha, codec; int size, decodedSize; }
    /**
     * bytes is the decoded length, which is what the cache budget counts.
     */
    private static final class Loaded { Map<String,Object> records; int bytes; Loaded(Map<String,Object> r,int b){records=r;bytes=b;} }

    public final long sequence, authVersion;
    final long pathCount;
    public final String channel, applicationId, bundleManifestSha256, rootSha256, releasePayloadSha256, releaseEnvelopeSha256;
    public final String generation;
    private final Map<String,List<Descriptor>> families = new HashMap<>();
    /**
     * The true access-order flag makes iteration start at the least recently used entry, which is
     * the order load evicts in.
     */
    private final LinkedHashMap<String,Loaded> cache = new LinkedHashMap<>(16,0.75f,true);
    /**
     * cachedBytes is kept equal to the sum of bytes over the cache entries.
     */
    private final byte[] exactRoot; private final MetadataSource source; private final int cacheLimit; private int cachedBytes;
    public byte[] authenticatedRootCopy(){return exactRoot.clone();}

    /**
     * Only reached from open, after the envelope is verified and the root hash is matched.
     */
    private PublicCatalogueReader(JSONObject root, byte[] rootBytes, MetadataSource source, int cacheLimit, PublicAuthenticatedRelease release) throws Exception {
        // With a cacheLimit of 0 nothing is ever cached, because every decoded shard has at least
        // 1 byte.
        PublicContentIO.require(source != null && cacheLimit >= 0 && cacheLimit <= ROOT_LIMIT, "Invalid public reader options");
        exactRoot = rootBytes.clone(); this.source = source; this.cacheLimit = cacheLimit;
        sequence = release.sequence; channel = release.channel; applicationId = release.applicationId; authVersion = release.authVersion;
        pathCount = PublicJson.integer(root,"path_count",1,2_000_000L); bundleManifestSha256 = release.bundleManifestSha256;
        rootSha256 = release.rootSha256; releasePayloadSha256 = release.payloadSha256; releaseEnvelopeSha256 = release.envelopeSha256;
        // inventory_sha256 is only format-checked as a hash name; generation is also kept.
        generation = PublicJson.string(root,"generation"); PublicContentIO.hashName(generation); PublicContentIO.hashName(PublicJson.string(root,"inventory_sha256"));
        // The identity comparison means only a parsed JSON true passes; a string "true" fails.
        PublicContentIO.require(root.opt("implicit_file_requests") == Boolean.TRUE,"Unsupported public request contract");
        JSONArray md = root.getJSONArray("metadata"); PublicContentIO.require(md.length() > 0 && md.length() <= 4096,"Public shard count limit");
        // decodedCap is the root's own bound, and it limits every descriptor's decoded_size.
        Set<String> paths = new HashSet<>(); int decodedCap = (int)PublicJson.integer(root,"max_decoded_shard_bytes",1,SHARD_LIMIT);
        for (int i = 0; i < md.length(); i++) {
            JSONObject o = md.getJSONObject(i); Descriptor d = new Descriptor();
            d.family = PublicJson.string(o,"family"); d.prefix = PublicJson.string(o,"prefix"); d.path = PublicContentIO.relative(PublicJson.string(o,"path"));
            d.sha = PublicJson.string(o,"sha256"); d.decodedSha = PublicJson.string(o,"decoded_sha256"); d.codec = PublicJson.string(o,"codec");
            PublicContentIO.hashName(d.sha); PublicContentIO.hashName(d.decodedSha);
            d.size = (int)PublicJson.integer(o,"size",1,SHARD_LIMIT); d.decodedSize = (int)PublicJson.integer(o,"decoded_size",1,decodedCap);
            // A prefix is 1 to 64 lowercase hex digits, so it can be compared with the start of a
            // hex key hash.
            PublicContentIO.require(FAMILIES.contains(d.family) && d.prefix.matches("[a-f0-9]{1,64}") && (d.codec.equals("identity")||d.codec.equals("gzip")),"Invalid public shard descriptor");
            // The paths set keeps shard paths unique across all families, not just within one.
            PublicContentIO.require(d.path.startsWith("metadata/"+d.family+"/") && paths.add(d.path),"Conflicting public shard identity");
            List<Descriptor> family = families.get(d.family); if (family == null) { family = new ArrayList<>(); families.put(d.family, family); }
            // Prefixes must not nest, so any hash matches at most one shard; "a" with "ab" is
            // rejected, "a" with "b" is allowed. Coverage need not be complete, so a hash can also
            // match none.
            for (Descriptor other : family) PublicContentIO.require(!d.prefix.startsWith(other.prefix)&&!other.prefix.startsWith(d.prefix),"Overlapping public shard prefixes");
            family.add(d);
        }
        // Combined with the per-descriptor family check, each of the five families needs at least
        // one shard.
        PublicContentIO.require(families.keySet().equals(FAMILIES),"Missing public metadata family");
    }

    /**
     * Order matters: bounds first, then the private copy, envelope verification and a hash match
     * on the root, and only then JSON parsing, so the parser sees only bytes bound to the signed
     * release.
     */
    public static PublicCatalogueReader open(byte[] envelopeBytes, byte[] rootBytes, PublicKey publicKey,
            String expectedApplicationId, String expectedChannel, long hardwareAuthVersion, String expectedGeneration,
            MetadataSource source, int cacheLimit) throws Exception {
        PublicContentIO.require(envelopeBytes != null && rootBytes != null && envelopeBytes.length <= 65536 && rootBytes.length <= ROOT_LIMIT,
                "Public metadata bounds");
        // Copied before hashing so later changes to the caller's array cannot alter what is
        // hashed, parsed and kept.
        rootBytes = rootBytes.clone();
        PublicAuthenticatedRelease release = PublicAuthenticatedRelease.verify(envelopeBytes, publicKey, expectedApplicationId,
                expectedChannel, hardwareAuthVersion, expectedGeneration);
        PublicContentIO.require(PublicContentIO.sha(rootBytes).equals(release.rootSha256),"Public root identity mismatch");
        JSONObject root = (JSONObject)PublicJson.parse(rootBytes);
        PublicContentIO.require(PublicJson.string(root,"schema").equals("SOLTELIX_PROGRESSIVE_CATALOGUE_V1") &&
            PublicJson.string(root,"status").equals("SIGNED_RELEASE_BOUND") && PublicJson.string(root,"min_app_reader").equals("public_progressive_v1"),
            "Inactive or incompatible public catalogue");
        PublicContentIO.require(root.opt("activation_enabled") == Boolean.TRUE, "Public catalogue disabled");
        PublicContentIO.require(PublicJson.integer(root,"max_decoded_shard_bytes",1,SHARD_LIMIT)<=SHARD_LIMIT,"Public shard cap");
        // Read only for their range checks; neither value is stored.
        PublicJson.integer(root,"object_count",1,1_000_000L); PublicJson.integer(root,"unique_object_bytes",0,Long.MAX_VALUE);
        return new PublicCatalogueReader(root,rootBytes,source,cacheLimit,release);
    }


    /** Earlier reader whose verified shards may be reused when their descriptors match. */
    private PublicCatalogueReader priorMetadata;
    /**
     * A previous reader with the same root is not kept, since a receipt under that root is checked
     * directly anyway.
     */
    void retainMetadataFrom(PublicCatalogueReader previous) {
        if (previous != null && !rootSha256.equals(previous.rootSha256)) priorMetadata = previous;
    }

    /**
     * Maps each stored shard hash to its size in sorted order; a hash repeated across descriptors
     * must always carry the same size.
     */
    private Map<String,Integer> storedShards() throws Exception {
        Map<String,Integer> out = new TreeMap<>();
        for (List<Descriptor> family : families.values()) for (Descriptor d : family) {
            Integer old = out.put(d.sha, d.size);
            PublicContentIO.require(old == null || old == d.size, "Conflicting metadata sizes");
        }
        return out;
    }

    /**
     * The path is not compared because callers find b by looking up a's path.
     */
    private static boolean sameDescriptor(Descriptor a, Descriptor b) {
        return b != null && a.family.equals(b.family) && a.prefix.equals(b.prefix) && a.sha.equals(b.sha) &&
            a.size == b.size && a.codec.equals(b.codec) && a.decodedSha.equals(b.decodedSha) && a.decodedSize == b.decodedSize;
    }

    /**
     * Makes sure every shard has been checked once. A stored receipt for this root ends the work
     * at once. Otherwise shards already verified under a retained prior reader with the same
     * descriptor are skipped, every other shard is loaded, and a new receipt is written.
     */
    synchronized void verifyMetadata(PublicObjectCache.Cancellation cancellation) throws Exception {
        // Receipts are used only when the source is a PublicMetadataCache on API 27 or later;
        // otherwise every shard is loaded and nothing is remembered.
        PublicMetadataCache receiptCache = source instanceof PublicMetadataCache && Build.VERSION.SDK_INT >= 27
            ? (PublicMetadataCache)source : null;
        Map<String,Integer> shards = receiptCache == null ? Collections.emptyMap() : storedShards();
        Map<String,Descriptor> unchanged = new HashMap<>();
        int skipped = 0;
        if (receiptCache != null) {
            // On a hit nothing is loaded, and the prior reader is dropped so it can be collected.
            if (receiptCache.hasVerifiedCatalogue(rootSha256, shards, cancellation)) {
                Log.i("SoltelixPublicTiming", "metadata_receipt_hit shards=" + shards.size());
                priorMetadata = null;
                return;
            }
            PublicCatalogueReader prior = priorMetadata;
            // The prior receipt is trusted only for the same source object, so both receipts
            // describe the same storage.
            if (prior != null && prior.source == source) {
                boolean priorVerified = false;
                try {
                    priorVerified = receiptCache.hasVerifiedCatalogue(prior.rootSha256, prior.storedShards(), cancellation);
                } catch (InterruptedIOException exception) {
                    // Interruption is passed on so cancellation still stops the work, while other
                    // I/O or errno failures just mean nothing is inherited.
                    throw exception;
                } catch (IOException | ErrnoException ignored) {
                    // Unreadable prior receipt: every shard is verified again.
                }
                if (priorVerified) for (List<Descriptor> family : prior.families.values()) {
                    for (Descriptor descriptor : family) unchanged.put(descriptor.path, descriptor);
                }
            }
            // Clearing the cache means each shard that is not skipped is re-read and re-checked
            // from the source rather than served from memory.
            cache.clear(); cachedBytes = 0;
        }
        priorMetadata = null;
        for (List<Descriptor> family : families.values()) for (Descriptor descriptor : family) {
            PublicBundleManifest.check(cancellation);
            // Skipped shards are neither loaded nor cached here; load's own checks are what count
            // as verification.
            if (sameDescriptor(descriptor, unchanged.get(descriptor.path))) skipped++; else load(descriptor);
        }
        // Reached only after every shard passed or was inherited, because a failed check in load
        // ends the method before this.
        if (receiptCache != null) receiptCache.rememberVerifiedCatalogue(rootSha256, shards, cancellation);
        if (skipped != 0) Log.i("SoltelixPublicTiming", "metadata_inherited_shards=" + skipped);
    }

    /**
     * Loads every shard of the family in descriptor order. Record order within a shard follows
     * HashMap iteration and is not fixed.
     */
    public synchronized void visit(String family, RecordVisitor visitor) throws Exception {
        PublicContentIO.require(FAMILIES.contains(family) && visitor != null, "Invalid public metadata visitor");
        for (Descriptor descriptor : families.get(family)) for (Map.Entry<String,Object> entry : load(descriptor).records.entrySet())
            visitor.accept(entry.getKey(), copyValue(entry.getValue()));
    }

    /**
     * Groups keys by their shard so each shard is loaded once per batch, checking cancellation per
     * key, per shard and per lookup. Keys with no matching shard or no record are left out of the
     * result.
     */
    public synchronized Map<String,Object> lookupBatch(String family, Collection<String> keys,
            PublicObjectCache.Cancellation cancellation) throws Exception {
        PublicContentIO.require(FAMILIES.contains(family) && keys != null && keys.size() <= 500000 && cancellation != null,
            "Invalid metadata batch");
        Map<Descriptor,List<String>> grouped = new LinkedHashMap<>();
        for (String key : keys) {
            if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Metadata batch cancelled");
            token(key);
            String hash = PublicContentIO.sha(key.getBytes(StandardCharsets.UTF_8));
            // Stopping at the first match is enough because prefixes never overlap.
            for (Descriptor descriptor : families.get(family)) if (hash.startsWith(descriptor.prefix)) {
                grouped.computeIfAbsent(descriptor, ignored -> new ArrayList<>()).add(key);
                break;
            }
        }
        Map<String,Object> result = new HashMap<>();
        for (Map.Entry<Descriptor,List<String>> entry : grouped.entrySet()) {
            if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Metadata batch cancelled");
            Loaded shard = load(entry.getKey());
            for (String key : entry.getValue()) {
                if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Metadata batch cancelled");
                // containsKey keeps a key even when its stored value is JSON null, unlike a plain
                // get.
                if (shard.records.containsKey(key)) result.put(key, copyValue(shard.records.get(key)));
            }
        }
        return result;
    }

    /**
     * Returns null both when no shard covers the key's hash and when the covering shard has no
     * such key.
     */
    public synchronized Object lookup(String family, String key) throws Exception {
        PublicContentIO.require(FAMILIES.contains(family),"Unknown metadata family"); token(key);
        String hash = PublicContentIO.sha(key.getBytes(StandardCharsets.UTF_8)); Descriptor selected = null;
        for (Descriptor descriptor : families.get(family)) if (hash.startsWith(descriptor.prefix)) { selected=descriptor; break; }
        if (selected == null) return null; return copyValue(load(selected).records.get(key));
    }

    /**
     * A cache hit returns the shard without re-reading it. A miss reads at most d.size bytes,
     * requires the exact length and hash, decodes and re-checks it, then validates every record.
     */
    private Loaded load(Descriptor d) throws Exception {
        Loaded already = cache.get(d.path); if (already != null) return already; byte[] bytes;
        try (InputStream in = source.open(d.path)) { bytes = PublicContentIO.bounded(in, d.size); }
        PublicContentIO.require(bytes.length == d.size && PublicContentIO.sha(bytes).equals(d.sha),"Public shard stored identity mismatch");
        // Any codec other than identity is gzip, since the constructor admits only those two.
        if (!d.codec.equals("identity")) bytes = gunzipOne(bytes, d.decodedSize); PublicContentIO.require(bytes.length == d.decodedSize && PublicContentIO.sha(bytes).equals(d.decodedSha),"Public shard decoded identity mismatch");
        Object parsed = PublicJson.parse(bytes); PublicContentIO.require(parsed instanceof JSONArray,"Invalid public shard records");
        JSONArray records = (JSONArray)parsed; PublicContentIO.require(records.length()<=65536,"Public shard record limit");
        Map<String,Object> map = new HashMap<>();
        for (int i=0;i<records.length();i++) {
            JSONArray pair=records.getJSONArray(i); PublicContentIO.require(pair.length()==2&&pair.get(0) instanceof String,"Invalid public record pair");
            String key=pair.getString(0); Object value=pair.get(1); token(key);
            // Every key must hash into this shard's prefix, so no record can sit in a shard that
            // lookups would not consult; repeated keys are rejected.
            PublicContentIO.require(PublicContentIO.sha(key.getBytes(StandardCharsets.UTF_8)).startsWith(d.prefix)&&!map.containsKey(key),"Wrong bucket or duplicate public record");
            validateRecord(d.family,key,value); map.put(key,value);
        }
        Loaded loaded=new Loaded(map,bytes.length);
        // A shard larger than the whole budget is returned without caching. Otherwise least
        // recently used shards are evicted until it fits: with a limit of 100 and cached shards
        // A=60 then B=30, adding 50 evicts A, giving 80.
        if (loaded.bytes<=cacheLimit) {
            Iterator<Loaded> evict=cache.values().iterator(); while(cachedBytes+loaded.bytes>cacheLimit&&evict.hasNext()){cachedBytes-=evict.next().bytes;evict.remove();}
            cache.put(d.path,loaded); cachedBytes+=loaded.bytes;
        }
        return loaded;
    }

    /**
     * JSON objects and arrays are rebuilt from their text so callers cannot mutate cached records;
     * strings, numbers and booleans are returned as they are.
     */
    private static Object copyValue(Object value) throws Exception {
        if (value instanceof JSONObject) return new JSONObject(value.toString());
        if (value instanceof JSONArray) return new JSONArray(value.toString());
        return value;
    }

    /**
     * A key must be non-empty, at most 4096 UTF-8 bytes and free of ISO control characters,
     * meaning U+0000–U+001F and U+007F–U+009F.
     */
    private static void token(String value) throws Exception {
        PublicContentIO.require(value!=null&&!value.isEmpty()&&value.getBytes(StandardCharsets.UTF_8).length<=4096,"Invalid public key");
        for(int i=0;i<value.length();i++) PublicContentIO.require(!Character.isISOControl(value.charAt(i)),"Public key control character");
    }

    private static void stringList(Object value) throws Exception {
        PublicContentIO.require(value instanceof JSONArray,"Expected public dependency list");
        JSONArray list=(JSONArray)value; PublicContentIO.require(list.length()<=65536,"Public dependency list limit");
        for(int i=0;i<list.length();i++){PublicContentIO.require(list.get(i) instanceof String,"Non-string public dependency");token(list.getString(i));}
    }

    /**
     * A node is "kind:rest". For example "actor:4294967295" passes and "actor:4294967296" fails,
     * while for file, visual and map the rest must pass the relative path check.
     */
    private static void node(String value) throws Exception {
        token(value);
        int colon=value.indexOf(':');
        // colon>0 needs a non-empty kind, and colon+1<length needs a non-empty rest.
        PublicContentIO.require(colon>0&&colon+1<value.length(),"Invalid public dependency node");
        String kind=value.substring(0,colon),rest=value.substring(colon+1);
        if(kind.equals("actor")||kind.equals("mount"))
            PublicContentIO.require(rest.matches("[0-9]{1,10}")&&Long.parseLong(rest)<=0xffff_ffffL,"Invalid public actor identity");
        else { PublicContentIO.require(kind.equals("file")||kind.equals("visual")||kind.equals("map"),"Unknown public dependency kind");
        PublicContentIO.relative(rest); }
    }

    private static void nodes(Object value) throws Exception {
        stringList(value); JSONArray list=(JSONArray)value; for(int i=0;i<list.length();i++) node(list.getString(i));
    }

    /**
     * Every family not named in the branches, which among the five is only groups, is treated as a
     * recipe object.
     */
    private static void validateRecord(String family, String key, Object value) throws Exception {
        if(family.equals("objects")){
            PublicContentIO.hashName(key);
            PublicContentIO.require(value instanceof Long||value instanceof Integer,"Invalid public object size");
            long size=((Number)value).longValue(); PublicContentIO.require(size>=0&&size<=PublicContentIO.MAX_OBJECT,"Public object size limit");
        } else if(family.equals("paths")){
            PublicContentIO.relative(key); PublicContentIO.require(value instanceof String,"Invalid public object path"); PublicContentIO.hashName((String)value);
        } else if(family.equals("dependencies")) {
            node(key); nodes(value);
        } else if(family.equals("blockers")){
            node(key); stringList(value);
        } else {
            PublicContentIO.require(value instanceof JSONObject,"Invalid public recipe");
            JSONObject recipe=(JSONObject)value; nodes(recipe.get("roots"));
            // A recipe with no strategy field is treated as the roots strategy.
            String strategy=recipe.has("strategy")?PublicJson.string(recipe,"strategy"):"roots";
            PublicContentIO.require(strategy.equals("roots")||strategy.equals("path_prefix")||strategy.equals("all_physical_objects"),"Unknown public recipe strategy");
            if(strategy.equals("path_prefix")){
                // The prefix must end with a slash, and the part before it must be a valid
                // relative path; for example "maps/" is checked as "maps".
                String prefix=PublicJson.string(recipe,"prefix"); PublicContentIO.require(prefix.endsWith("/"),"Invalid namespace prefix"); PublicContentIO.relative(prefix.substring(0,prefix.length()-1));
            }
        }
    }

    /**
     * Reads an unsigned 32-bit little-endian value into a long, which is the byte order of the
     * gzip trailer fields.
     */
    private static long little32(byte[] data,int offset){return (data[offset]&255L)|((data[offset+1]&255L)<<8)|((data[offset+2]&255L)<<16)|((data[offset+3]&255L)<<24);}
    /**
     * Accepts one gzip member only: a fixed 10-byte header using deflate with all flags clear, a
     * raw deflate body, and an 8-byte trailer holding CRC32 and length. This makes 18 bytes the
     * minimum size.
     */
    private static byte[] gunzipOne(byte[] gzip, int limit) throws Exception {
        PublicContentIO.require(gzip.length>=18&&(gzip[0]&255)==31&&(gzip[1]&255)==139&&gzip[2]==8&&gzip[3]==0,"Unsupported public gzip header");
        // The single spare byte makes output past the limit show up as size>limit instead of
        // stopping quietly at the limit.
        Inflater inflater=new Inflater(true); byte[] output=new byte[limit+1]; int size=0; try{
            inflater.setInput(gzip,10,gzip.length-10);
            // Each pass that does not finish must make progress, and needing more input before the
            // end means the stream is truncated.
            while(!inflater.finished()){int produced=inflater.inflate(output,size,output.length-size);size+=produced;PublicContentIO.require(size<=limit,"Public gzip decoded limit");if(inflater.finished())break;PublicContentIO.require(produced>0&&!inflater.needsDictionary()&&!inflater.needsInput(),"Truncated or stalled public gzip");}
            // The decoded size must equal the declared size. The unconsumed input must also be
            // exactly the trailer: with a length of 1000 and 8 remaining, 1000-10-8+18 = 1000,
            // while any extra bytes or a second member fail.
            PublicContentIO.require(size==limit&&gzip.length-10-inflater.getRemaining()+18==gzip.length,"Trailing or concatenated public gzip");
        } finally{inflater.end();}
        // The trailer must hold the CRC32 of the output, followed by the output length.
        CRC32 crc=new CRC32();crc.update(output,0,size);PublicContentIO.require(little32(gzip,gzip.length-8)==crc.getValue()&&little32(gzip,gzip.length-4)==size,"Public gzip CRC or size mismatch");return Arrays.copyOf(output,size);
    }
}
