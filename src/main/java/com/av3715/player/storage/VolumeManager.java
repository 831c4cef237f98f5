/*
 * Finds candidate external storage roots and picks the downloads folder on the largest volume.
 * getExternalMounts gathers roots from the app's external files directories on KitKat and later,
 * and from the output of the mount command, into a sorted set without duplicates. getDownloadsDir
 * adds the primary external storage and a fixed card path to that set. It then creates the app's
 * downloads folder under each root and returns the one whose volume reports the largest total
 * size. bytes2string formats byte counts for the log.
 */
package com.av3715.player.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.av3715.player.bookplayer.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.TreeSet;

public class VolumeManager
{
    private static Logger log = new Logger("VolumeManager");
    
    private static TreeSet<String> getExternalMounts(Context ctx) 
    {
        final TreeSet<String> out = new TreeSet<String>();
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            File[] externalFilesDirs = ctx.getExternalFilesDirs(null);
            for(File f: externalFilesDirs)
            {
                if(f != null)
                {
                    log.log("getExtreanFilesDirs: " + f.getAbsolutePath());
                    // Cuts the app files path back to its volume root. Because pos must be above
                    // zero, a path that starts directly with the app data folder is skipped.
                    int pos = f.getAbsolutePath().indexOf("/Android/data/" + ctx.getPackageName());
                    if(pos > 0)
                    {
                        log.log("getExtreanFilesDirs use: " + f.getAbsolutePath().substring(0, pos));
                        out.add(f.getAbsolutePath().substring(0, pos));
                    }
                }
            }
        }
        
        // Case-insensitive match for mount lines that mention vold, one of the listed file
        // systems, and rw.
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
          try 
          {
            final Process process = new ProcessBuilder().command("mount")
                .redirectErrorStream(true).start();
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) != -1) {
              s = s + new String(buffer, 0, n);
            }
            is.close();
          } 
          catch(final Exception e) {
            e.printStackTrace();
          }
        
        // parse output
        final String[] lines = s.split("\n");
        for(String line : lines) {
          // Before KitKat, only rw vold lines of the listed file systems that do not mention asec
          // are used. From those lines, each token starting with / that does not contain vold is
          // added.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            if (!line.toLowerCase(Locale.US).contains("asec")) {
              if (line.matches(reg)) {
                String[] parts = line.split(" ");
                for (String part : parts) {
                  if (part.startsWith("/")){
                    if (!part.toLowerCase(Locale.US).contains("vold")){
                      out.add(part);
                    }
                  }
                }
              }
            }
          }else{
            // From KitKat on, any token under /mnt/ or /storage/ without vold is added. File
            // system and rw are not checked here.
            String[] parts = line.split(" ");
            for (String part : parts) {
              if (part.startsWith("/mnt/") || part.startsWith("/storage/")){
                if (!part.toLowerCase(Locale.US).contains("vold"))
                  out.add(part);
              }
            }
          }
        }

    return out;
    } 
    
    public static String getDownloadsDir(Context ctx)
    {
        String result = "";
        long maxSize = 0;
        long freeSpace = 0;
        try
        {
            TreeSet<String> mounts = getExternalMounts(ctx);
            log.log("mounts count: " + mounts.size());
            mounts.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            mounts.add("/storage/extSdCard");
            // Fallback result, kept if no candidate reports a size or if an exception stops the
            // loop.
            result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/downloads";
            for(String mountPath : mounts)
            {
                try
                {
                    // The folder is created first so that getTotalSpace below sees an existing
                    // path. A path that still does not exist reports 0, and it can never win
                    // because the check needs a size strictly above maxSize.
                    new File(mountPath + "/Android/data/" + ctx.getPackageName() + "/downloads").mkdirs();
                }
                catch(Exception e){}
                File f = new File(mountPath + "/Android/data/" + ctx.getPackageName() + "/downloads");
                // Strictly greater, so when sizes are equal the mount that comes earlier in sorted
                // set order is kept.
                if(f.getTotalSpace() > maxSize)
                {
                    maxSize = f.getTotalSpace();
                    // Free space is used only in the log line below.
                    freeSpace = f.getFreeSpace();
                    result = mountPath + "/Android/data/" + ctx.getPackageName() + "/downloads";
                }
            }
        }
        catch (Exception e) 
        {
            log.exception("getDownloadsDir", e);
        }
        
        log.log("getDownloadsDir return " + result + " (totalsize: " + bytes2string(maxSize) + ", available: " + bytes2string(freeSpace) + ")");
        return result;
    }
    
    public static String bytes2string(long bytes)
    {
        // Uses the largest unit the value exceeds. Values above ten of a unit are shown as whole
        // numbers with integer division, and smaller ones get one decimal. For example, 1536 bytes
        // gives 1.5Kb and 20 GiB gives 20Gb. The decimal separator follows the default locale.
        if(bytes > (10 * 1024 * 1024 * 1024l))        return "" + bytes / (1024 * 1024 * 1024l) + "Gb";
        else if(bytes > (1024 * 1024 * 1024l))        return String.format("%.1f", bytes / (1024.f * 1024.f * 1024.f)) + "Gb";
        else if(bytes > (10 * 1024 * 1024l))        return "" + bytes / (1024 * 1024l) + "Mb";
        else if(bytes > (1024 * 1024l))        return String.format("%.1f", bytes / (1024.f * 1024.f)) + "Mb";
        else if(bytes > (10 * 1024l))        return "" + bytes / (1024) + "Kb";
        else if(bytes > (1024l))        return String.format("%.1f", bytes / (1024.f)) + "Kb";
        else return  bytes + " bytes";
    }
}
