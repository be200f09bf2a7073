/*
 * Parses a ZIP block index and validates it against a catalogue reader. open requires the index
 * bytes to hash to the catalogue's signed bundleManifestSha256 and to name the catalogue's root
 * digest. It collects every object from the catalogue's "objects" section and requires each to be
 * claimed by exactly one block. Retired members, which must not be active objects, count toward
 * their block's decoded size but not toward the manifest's decoded total. Object counts and byte
 * totals must match the values the index declares.
 */
package com.soltelix.metin2.progressive;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicBundleManifest{
    /**
     * Limits per block archive size (256 MiB) and per index size (8 MiB).
     */
    static final long MAX_ZIP_BYTES=256L<<20;
    static final int MAX_MANIFEST_BYTES=8<<20;
    /**
     * Limit on one block's declared decoded size (512 MiB).
     */
    private static final long MAX_DECODED_BYTES=512L<<20;
    private static final int MAX_ENTRIES=4096;
    private static final int MAX_OBJECTS=100000;

    static final class Block{
        final String sha256;
        final long bytes;
        final Map<String,Long> objects;
        final Map<String,Long> archiveMembers;
        private Block(String sha256,long bytes,Map<String,Long> objects,Map<String,Long> archiveMembers){this.sha256=sha256;this.bytes=bytes;this.objects=Collections.unmodifiableMap(objects);this.archiveMembers=Collections.unmodifiableMap(archiveMembers);}
    }

    final List<Block> blocks;
    final long compressedBytes;
    final long decodedBytes;
    private PublicBundleManifest(List<Block> blocks,long compressedBytes,long decodedBytes){this.blocks=Collections.unmodifiableList(blocks);this.compressedBytes=compressedBytes;this.decodedBytes=decodedBytes;}

    static PublicBundleManifest open(PublicCatalogueReader catalogue,byte[]indexData,PublicObjectCache.Cancellation cancellation)throws Exception{
        check(cancellation);
        PublicContentIO.require(indexData!=null&&indexData.length<=MAX_MANIFEST_BYTES,"Invalid public ZIP index size");
        // The bytes are hashed and then parsed from one private copy, so the checked digest always
        // describes the parsed content.
        byte[]data=indexData.clone();
        PublicContentIO.require(PublicContentIO.sha(data).equals(catalogue.bundleManifestSha256),"Public ZIP index does not match signed selector");
        JSONObject index=(JSONObject)PublicJson.parse(data);
        PublicContentIO.require("soltelix-zip-blocks-v1".equals(PublicJson.string(index,"schema"))&&catalogue.rootSha256.equals(PublicJson.string(index,"catalogueSha256")),"Wrong ZIP index schema or catalogue");
        long objectCount=PublicJson.integer(index,"objectCount",1,MAX_OBJECTS);
        long totalCompressed=PublicJson.integer(index,"compressedBytes",1,Long.MAX_VALUE);
        long totalDecoded=PublicJson.integer(index,"decodedBytes",0,Long.MAX_VALUE);
        JSONArray array=index.getJSONArray("blocks");
        PublicContentIO.require(array.length()>0&&array.length()<=MAX_ENTRIES,"Invalid ZIP block count");
        final Map<String,Long> expected=new LinkedHashMap<String,Long>();
        // Each catalogue object path maps to its size, and no more than MAX_OBJECTS objects are
        // collected.
        catalogue.visit("objects",(path,value)->{
            check(cancellation);
            PublicContentIO.require(expected.size()<MAX_OBJECTS,"ZIP object limit");
            expected.put(path,Long.valueOf(((Number)value).longValue()));
        });
        PublicContentIO.require(expected.size()==objectCount,"ZIP index object count mismatch");
        // Every active object of the catalogue, kept after members are claimed by blocks.
        Set<String> activeObjects=new HashSet<String>(expected.keySet());
        Set<String> hashes=new HashSet<String>();
        List<Block> blocks=new ArrayList<Block>();
        long compressedTotal=0;
        long decodedTotal=0;
        for(int block=0;block<array.length();block++){
            check(cancellation);
            JSONObject value=array.getJSONObject(block);
            String sha=PublicJson.string(value,"sha256");
            PublicContentIO.hashName(sha);
            PublicContentIO.require(hashes.add(sha),"Repeated ZIP block");
            // 22 bytes is the size of an empty ZIP's end-of-central-directory record, the smallest
            // possible archive.
            long blockCompressed=PublicJson.integer(value,"bytes",22L,MAX_ZIP_BYTES);
            long blockDecoded=PublicJson.integer(value,"decodedBytes",0,MAX_DECODED_BYTES);
            JSONArray members=value.getJSONArray("objects");
            PublicContentIO.require(members.length()>0&&members.length()<=MAX_ENTRIES,"Invalid ZIP block member count");
            Map<String,Long> objects=new LinkedHashMap<String,Long>();
            Map<String,Long> archive=new LinkedHashMap<String,Long>();
            // A block without retiredObjects is treated as having none.
            JSONObject retiredObjects=value.has("retiredObjects")?value.getJSONObject("retiredObjects"):new JSONObject();
            long activeDecoded=0;
            long expandedTotal=0;
            int retiredCount=0;
            for(int item=0;item<members.length();item++){
                check(cancellation);
                Object name=members.get(item);
                PublicContentIO.require(name instanceof String,"Invalid ZIP member name");
                String objectName=(String)name;
                PublicContentIO.hashName(objectName);
                long size;
                if(retiredObjects.has(objectName)){
                    // activeObjects still holds names already claimed by earlier blocks, so an
                    // active object cannot be listed as retired in any block.
                    PublicContentIO.require(!activeObjects.contains(objectName),"Active ZIP member listed as retired");
                    size=PublicJson.integer(retiredObjects,objectName,0,MAX_DECODED_BYTES);
                    retiredCount++;
                }else{
                    // Removing the name from expected means a second listing of the same active
                    // object fails as unknown or repeated.
                    Long known=expected.remove(objectName);
                    PublicContentIO.require(known!=null,"Unknown or repeated ZIP member");
                    size=known.longValue();
                    objects.put(objectName,known);
                    // Byte sums use addExact, so an overflow throws ArithmeticException instead of
                    // wrapping.
                    activeDecoded=Math.addExact(activeDecoded,size);
                }
                PublicContentIO.require(archive.put(objectName,Long.valueOf(size))==null,"Duplicate ZIP member");
                expandedTotal=Math.addExact(expandedTotal,size);
            }
            // For example, active "a" of 100 bytes plus retired "r" of 40 requires decodedBytes
            // 140 and exactly one retiredObjects key, and adds 100 to the manifest's decoded
            // total.
            PublicContentIO.require(expandedTotal==blockDecoded&&retiredCount==retiredObjects.length()&&!objects.isEmpty(),"Wrong ZIP block decoded size or membership");
            compressedTotal=Math.addExact(compressedTotal,blockCompressed);
            decodedTotal=Math.addExact(decodedTotal,activeDecoded);
            blocks.add(new Block(sha,blockCompressed,objects,archive));
        }
        // An empty expected map means every catalogue object was claimed by some block.
        PublicContentIO.require(expected.isEmpty()&&compressedTotal==totalCompressed&&decodedTotal==totalDecoded,"Incomplete ZIP index or byte totals");
        return new PublicBundleManifest(blocks,totalCompressed,totalDecoded);
    }

    /**
     * Unlike the bootstrap check, it does not test the cancellation for null before calling it.
     */
    static void check(PublicObjectCache.Cancellation cancellation)throws InterruptedIOException{
        if(cancellation.cancelled()||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Public ZIP installation cancelled");
    }
}
