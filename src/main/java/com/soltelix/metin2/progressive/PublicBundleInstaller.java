/*
 * Imports the objects of one ZIP block into the object cache. downloadAndImport gets the archive
 * from the bundle cache, keyed by block SHA-256 and size and fetched through the transport.
 * importBlock then checks the file's size and digest and accepts only entries named in the block's
 * archive member list with matching sizes. Only members that are active objects are fed to the
 * object cache through EntryResponse; retired members must be present but are skipped.
 */
package com.soltelix.metin2.progressive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Imports members of strictly validated ZIP blocks into the object cache.
 */
final class PublicBundleInstaller{
    private PublicBundleInstaller(){}

    static void downloadAndImport(PublicBundleManifest.Block block,PublicHttpsTransport transport,PublicObjectCache bundleCache,PublicObjectCache objectCache,PublicObjectCache.Cancellation cancellation)throws Exception{
        File archive=bundleCache.obtain(block.sha256,block.bytes,transport::openBundle,cancellation);
        importBlock(block,archive,objectCache,cancellation);
    }

    static void importBlock(PublicBundleManifest.Block block,File archive,PublicObjectCache objectCache,PublicObjectCache.Cancellation cancellation)throws Exception{
        PublicContentIO.require(PublicContentIO.verified(archive,block.bytes,block.sha256,()->PublicBundleManifest.check(cancellation)),"Public ZIP archive SHA-256 mismatch");
        try(ZipFile zip=new ZipFile(archive)){
            Map<String,ZipEntry> entries=new LinkedHashMap<String,ZipEntry>();
            Enumeration<? extends ZipEntry> values=zip.entries();
            while(values.hasMoreElements()){
                PublicBundleManifest.check(cancellation);
                ZipEntry value=values.nextElement();
                String name=value.getName();
                // A name absent from archiveMembers maps to -1, which fails the validity check
                // below.
                Long expected=Long.valueOf(block.archiveMembers.get(name)==null?-1:block.archiveMembers.get(name).longValue());
                // Each entry must be a non-directory, STORED or DEFLATED, with the exact expected
                // size and a compressed size no larger than the whole block. A repeated name makes
                // put return the earlier entry, so duplicates fail.
                boolean valid=expected.longValue()>=0&&!value.isDirectory()&&value.getSize()==expected.longValue()&&value.getCompressedSize()>=0&&value.getCompressedSize()<=block.bytes&&(value.getMethod()==ZipEntry.STORED||value.getMethod()==ZipEntry.DEFLATED)&&entries.put(name,value)==null;
                PublicContentIO.require(valid,"Unexpected ZIP entry: "+name);
            }
            // Since every entry was matched and none repeated, equal counts mean no listed member
            // is missing.
            PublicContentIO.require(entries.size()==block.archiveMembers.size(),"ZIP members missing");
            for(Map.Entry<String,ZipEntry> member:entries.entrySet()){
                PublicBundleManifest.check(cancellation);
                // Retired members are validated above but never imported.
                if(!block.objects.containsKey(member.getKey()))continue;
                final ZipEntry value=member.getValue();
                // The response reads from this open ZipFile, so obtain must finish reading it
                // before the try block closes the archive.
                objectCache.obtain(member.getKey(),value.getSize(),(key,size)->new EntryResponse(zip,value),cancellation);
            }
        }
    }

    /**
     * Presents one ZIP entry as a status-200 response whose length is the uncompressed size, with
     * no range or encoding. The entry stream opens lazily on the first body call and is reused
     * after that, and close closes only that stream, not the archive.
     */
    private static final class EntryResponse implements PublicObjectCache.Response{
        private final ZipFile zip;
        private final ZipEntry entry;
        private InputStream input;

        EntryResponse(ZipFile zip,ZipEntry entry){this.zip=zip;this.entry=entry;}

        public int status(){return 200;}
        public long contentLength(){return entry.getSize();}
        public String contentRange(){return null;}
        public String contentEncoding(){return null;}
        public InputStream body()throws IOException{
            if(input==null)input=zip.getInputStream(entry);
            return input;
        }
        public void close()throws IOException{if(input!=null)input.close();}
    }
}
