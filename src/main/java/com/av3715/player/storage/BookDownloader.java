/*
 * Downloads a book's resource files into a local cache directory and reports progress. Each remote
 * URI maps to a local file under the downloads directory with a ".cache" suffix. A file counts as
 * complete when its local length equals the size declared in its resource. download fills the
 * shared static counters total_size and downloaded, checks free space, then fetches each
 * incomplete file through FileDownloader, which updates the shared FileDownloadState; getProgress
 * combines these static fields. isFileCached reports whether a requested byte range of a partly
 * downloaded file is already on disk.
 */
package com.av3715.player.storage;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.DownloadsProgressListener;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;

import java.io.File;
import java.net.URL;

public class BookDownloader {
    public static int PROGRESS;
    /**
     * Shared by every download. progress_bytes counts the bytes of the file in progress, and
     * download_canceled is checked after each file finishes.
     */
    public static DownloadState FileDownloadState = new DownloadState(DownloadState.State.QUEUE, 0);
    public static long total_size=0;
    public static long downloaded=0;
    /**
     * Set when a download is refused for lack of space, so the spoken warning is given once until
     * a later download passes the space check.
     */
    public static boolean no_free_space=false;

    static Logger log = new Logger("BookDownloader");
    private static String downloads_dir_cache=null;
    /**
     * Time in milliseconds of the last directory lookup.
     */
    private static long downloads_dir_cache_tm=0;

    /**
     * Caches the platform's downloads directory for 10 seconds. With a null platform the cached
     * value is returned unchanged, which is null if it was never filled.
     */
    public static synchronized String downloadsDir(platformInterface platform)
    {
        if(platform!=null) {
            if(System.currentTimeMillis()-downloads_dir_cache_tm>10000) {
                downloads_dir_cache = platform.getDownloadsDir();
                downloads_dir_cache_tm=System.currentTimeMillis();
            }
        }
        return downloads_dir_cache;
    }

    /**
     * A blank or non-numeric size gives 0. Parsing uses Integer, so a size above Integer.MAX_VALUE
     * also falls to 0 through the caught exception.
     */
    private static long remoteFileSize(doResource file)
    {
        if(file.size.trim().length()>0) {
            try {
                return Integer.parseInt(file.size);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Equal local and declared sizes count as complete, including when both are 0. A local file
     * larger than a nonzero declared size is deleted.
     */
    public static boolean fileDownloaded(doResource remote_file, platformInterface platform)
    {
        long remote_file_size = remoteFileSize(remote_file);
        long local_file_size = fileSize(remote_file, platform);
        if(local_file_size==remote_file_size) return true;
        log.log(remote_file.uri+" remote size is "+remote_file_size+", local size is "+local_file_size+" - need some download");
        if(local_file_size>remote_file_size&&remote_file_size>0) {
            log.log(remote_file.uri+" delete incorrect file");
            uri2file(remote_file.uri, platform).delete();
        }
        return false;
    }

    /**
     * Builds downloadsDir + URL path + ".cache"; for example, path /books/1/a.mp3 becomes
     * <dir>/books/1/a.mp3.cache. Host and query are ignored, so URIs that differ only in those
     * share one file. Returns null for a malformed URI or any ".." path segment.
     */
    public static File uri2file(String uri, platformInterface platform)
    {
        URL url;
        try {
            url = new URL(uri);
        }
        catch(Exception e) {
            return null;
        }
        for (String segment : url.getPath().split("/")) {
            if (segment.equals("..")) return null;
        }
        String filename = downloadsDir(platform) + url.getPath()+".cache";
        return new File(filename);
    }

    public static long fileSize(doResource remote_file, platformInterface platform)
    {
        File file = uri2file(remote_file.uri, platform);
        // A missing file counts as size 0, the same as a resource with nothing downloaded yet.
        if(!file.exists()) return 0;
        return file.length();
    }

    /**
     * Returns the declared full size when bytes offset to offset+file_size are on disk, otherwise
     * 0. A local file whose length equals the declared size always qualifies.
     */
    public static int isFileCached(String uri,int offset,int file_size, platformInterface platform)
    {
        File file=uri2file(uri,platform);
        if(!file.exists()) return 0;
        if(file.length()==0) return 0;
        doResource remote_file=platform.getDownloadsTable().getFileInfo(uri,platform);
        if(remote_file==null) {
            return 0;
        }
        int remote_file_size=(int)remoteFileSize(remote_file);
        if(file.length()==remote_file_size) {
            return remote_file_size;
        }
        // Needed size is rounded up to a 512-byte block
        int need_size=offset+file_size;
        // For example, offset 1000 and file_size 100 give 1100, which becomes 1536.
        if(need_size%512!=0) need_size=need_size+(512-(need_size%512));
        if(need_size<=file.length()) {
            return remote_file_size;
        }
        else {
            // The declared size rounded down to a multiple of 512; a 5000-byte file gives 4608.
            int file_size_rounded=remote_file_size/512*512;
            // Rounding past the end of the remote file is not counted
            if(need_size>file_size_rounded) need_size=offset+file_size;
            // Example with declared size 5000 and local length 4900: offset 4700 and file_size 200
            // round to 5120, which is above 4608. The exact 4900 is then used, it fits, and 5000
            // is returned.
            if(need_size<=file.length()){
                return remote_file_size;
            }
        }
        return 0;
    }

    /**
     * Sum of declared sizes; sizes that cannot be parsed add 0.
     */
    public static long getBookSize(doBookInfo book)
    {
        long res=0;
        for (doResource rs : book.resources) {
            res+=remoteFileSize(rs);
        }
        return res;
    }

    /**
     * Resets and recomputes the shared counters first, so getProgress reflects this book. Returns
     * true at once when the local total equals the declared total. Returns false when space is
     * short, a download is refused or a file fails. A cancel returns true after the file in
     * progress finishes.
     */
    public static boolean download(doBookInfo book, String cookie, platformInterface platform, DownloadsProgressListener progress_listener)
    {
        log.log("download("+book.id+")");
        total_size=0;
        downloaded=0;
        for (doResource rs : book.resources) {
            total_size+=remoteFileSize(rs);
            downloaded+=fileSize(rs, platform);
        }
        if(downloaded==total_size) return true;
        log.log("total_size: " + bytes2string(total_size) + ", downloaded: " + bytes2string(downloaded));
        File file=new File(platform.getDownloadsDir());
        // The space check keeps a margin of 32*1024*1000 bytes free on the volume.
        if(total_size-downloaded>file.getFreeSpace()-32*1024*1000) {
            log.log("No free space for book " + book.title + ". Needed: " + bytes2string(total_size-downloaded) + " (book size: " + bytes2string(total_size) + ", downloaded: " + bytes2string(downloaded) + "), available: " + bytes2string(file.getFreeSpace()-32*1024*1000));
            if(!no_free_space) platform.say("Недостаточно свободного места для записи книги "+book.title,"");
            no_free_space=true;
            return false;
        }
        no_free_space=false;
        FileDownloadState.progress_bytes=0;
        for(doResource remote_file:book.resources) {
            // Sizes are compared again here, so only files still differing from their declared
            // size are fetched.
            if(remoteFileSize(remote_file)!=fileSize(remote_file, platform)) { // need download
                if(!platform.downloadAllowed(remote_file.uri,true)) {
                    return false;
                }
                FileDownloadState.progress_bytes=0;
                if(!downloadFile(remote_file,cookie,platform,progress_listener)) {
                    return false;
                }
                // A cancel ends the loop with true. The caller can only see the cancel through
                // FileDownloadState.download_canceled.
                if(FileDownloadState.download_canceled) {
                    log.log("Download canceled - skip future processing");
                    return true;
                }
                // Moves the finished file's bytes into downloaded and clears progress_bytes, so
                // getProgress does not count them twice.
                downloaded+=FileDownloadState.progress_bytes;
                FileDownloadState.progress_bytes=0;
            }
        }
        return true;
    }

    // Возвращает true при успешном завершении, false при ошибке
    private static boolean downloadFile(doResource remote_file, String dosessionid, platformInterface platform,DownloadsProgressListener progress_listener)
    {
        // Creates the parent directories and an empty file when the file is absent, so
        // FileDownloader has a target to write to.
        File file=uri2file(remote_file.uri, platform);
        log.log("downloadFile "+remote_file.uri+" to "+file.getAbsolutePath());
        if(!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            catch(Exception e) {
                log.loge("Create "+file.getAbsolutePath()+" exception: "+e.getMessage());
                return false;
            }
        }
        // Session cookies are set on the library only when a session id is given.
        if(dosessionid!=null) {
            platform.getLibrary().setCookie(remote_file.uri,"download","true");
            platform.getLibrary().setCookie(remote_file.uri,"ios","true");
            platform.getLibrary().setCookie(remote_file.uri,"dosessionid", dosessionid);
        }
        return new FileDownloader(remote_file.uri, file, dosessionid, FileDownloadState, progress_listener).download();
    }

    /**
     * Computes (downloaded + current file bytes) / total_size * 100, truncated. For example, 30 MB
     * done plus 5 MB of the current file out of 70 MB gives 50. A zero total gives 0 and avoids
     * dividing by zero.
     */
    public static int getProgress()
    {
        if(total_size==0) return 0;
        return (int) (((double) (downloaded + FileDownloadState.progress_bytes) / total_size)*100d);
    }

    /**
     * Picks the largest unit the value exceeds: whole numbers above 10 units, one decimal above 1
     * unit. 1572864 gives "1.5Mb" and 20971520 gives "20Mb". The bounds are strict, so exactly
     * 1024 gives "1024 bytes". The decimal separator follows the default locale.
     */
    public static String bytes2string(long bytes)
    {
        if (bytes > 10 * 1024l * 1024l * 1024l) return bytes / (1024l * 1024l * 1024l) + "Gb";
        if (bytes > 1024l * 1024l * 1024l) return String.format("%.1f", bytes / (1024f * 1024f * 1024f)) + "Gb";
        if (bytes > 10 * 1024l * 1024l) return bytes / (1024l * 1024l) + "Mb";
        if (bytes > 1024l * 1024l) return String.format("%.1f", bytes / (1024f * 1024f)) + "Mb";
        if (bytes > 10 * 1024l) return bytes / 1024l + "Kb";
        if (bytes > 1024l) return String.format("%.1f", bytes / 1024f) + "Kb";
        return bytes + " bytes";
    }
}
