package com.soltelix.metin2.progressive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Installs the signed release's complete ZIP catalogue into the object cache, one block at a time.
 */
final class PublicCompleteDownload{
    private PublicCompleteDownload(){}

    /**
     * verified counts objects present in the cache; activeTransfers counts blocks still to install;
     * available, total and bytesFromNetwork count ZIP bytes.
     */
    interface Progress{
        void update(String phase,int verified,int activeTransfers,long available,long total,long bytesFromNetwork);
    }

    /**
     * Returns every active object's SHA-256 mapped to its size, all of them present in the cache.
     */
    static Map<String,Long> install(PublicCatalogueReader candidate,File publicRoot,PublicObjectCache cache,PublicHttpsTransport transport,PublicNetworkRetry retry,PublicObjectCache.Cancellation cancellation,Progress progress)throws Exception{
        PublicContentIO.require(candidate!=null&&publicRoot!=null&&cache!=null&&transport!=null&&retry!=null&&cancellation!=null&&progress!=null,"Missing complete download options");
        PublicContentIO.hashName(candidate.bundleManifestSha256);
        PublicBundleManifest.check(cancellation);
        progress.update("Verificando el catálogo",0,0,0,0,0);
        // The same metadata cache directory as PublicBootstrap; the index is checked against its
        // signed SHA-256 on cache hit and on download.
        PublicMetadataCache metadata=new PublicMetadataCache(new File(publicRoot,"metadata-cache").getCanonicalFile(),transport);
        byte[]index=retry.run(()->metadata.bundleIndex(candidate.bundleManifestSha256,transport));
        // open reads the catalogue's objects shards, which may come over the network.
        PublicBundleManifest manifest=retry.run(()->PublicBundleManifest.open(candidate,index,cancellation));
        // ZIPs live apart from objects/, where 64-hex names would pass for objects, and in a
        // repairable cache.
        PublicObjectCache bundles=new PublicObjectCache(new File(publicRoot,"bundles").getCanonicalFile());
        Report report=new Report(progress,manifest.compressedBytes);
        report.phase="Comprobando recursos";
        List<PublicBundleManifest.Block> pending=new ArrayList<PublicBundleManifest.Block>();
        for(PublicBundleManifest.Block block:manifest.blocks){
            PublicBundleManifest.check(cancellation);
            if(present(block,cache)){
                report.verified+=block.objects.size();
                report.done+=block.bytes;
            }else pending.add(block);
            report.send(false);
        }
        report.pending=pending.size();
        if(!pending.isEmpty()){
            report.phase="Descargando recursos";
            report.send(true);
        }
        for(PublicBundleManifest.Block block:pending){
            PublicBundleManifest.check(cancellation);
            File zip=retry.run(()->bundles.obtain(block.sha256,block.bytes,transport::openBundle,cancellation,(value,read)->{
                // value is the bytes held of this block and may fall back to 0; read is the
                // count just received.
                report.current=value;
                report.network+=read;
                report.send(false);
            }));
            report.current=0;
            // Outside retry.run: a ZIP that fails to import fails again, so it must not be retried.
            PublicBundleInstaller.importBlock(block,zip,cache,cancellation);
            report.verified+=block.objects.size();
            report.done+=block.bytes;
            report.pending--;
            report.send(true);
            // Its objects are in the cache now, so the block is skipped on the next install.
            zip.delete();
        }
        report.phase="Comprobando recursos";
        Map<String,Long> objects=new LinkedHashMap<String,Long>();
        long decoded=0;
        for(PublicBundleManifest.Block block:manifest.blocks){
            PublicBundleManifest.check(cancellation);
            PublicContentIO.require(present(block,cache),"Public ZIP install left objects missing");
            objects.putAll(block.objects);
            for(Long size:block.objects.values())decoded=Math.addExact(decoded,size.longValue());
        }
        PublicContentIO.require(!objects.isEmpty()&&decoded==manifest.decodedBytes,"Public ZIP install size mismatch");
        report.done=manifest.compressedBytes;
        report.send(true);
        return Collections.unmodifiableMap(objects);
    }

    /**
     * A block is present when each of its active objects is a sealed, owned file of the right size.
     */
    private static boolean present(PublicBundleManifest.Block block,PublicObjectCache cache)throws Exception{
        for(Map.Entry<String,Long> object:block.objects.entrySet())if(cache.immutableStat(object.getKey(),object.getValue().longValue())==null)return false;
        return true;
    }

    /**
     * Each report posts to the main thread, so reports other than forced ones are sent at most
     * four times a second.
     */
    private static final class Report{
        private final Progress progress;
        private final long total;
        private long last=Long.MIN_VALUE;
        String phase;
        int verified,pending;
        long done,current,network;

        Report(Progress progress,long total){this.progress=progress;this.total=total;}

        void send(boolean force){
            long now=System.nanoTime()/1000000L;
            if(!force&&last!=Long.MIN_VALUE&&now-last<250)return;
            last=now;
            progress.update(phase,verified,pending,done+current,total,network);
        }
    }
}
