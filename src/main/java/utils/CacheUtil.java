package utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Disk cache of server replies, one file per (type, full URL) under the app's cache directory.
 * Screens fall back to it when a request fails. Entries older than the given number of days are
 * dropped when read.
 */
public class CacheUtil {

    private static final String DIR_NAME = "http_cache";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private File getFile(Context context, String type, String url) {
        File dir = new File(new File(context.getCacheDir(), DIR_NAME), type);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, md5(url));
    }

    /** The cached text, or null when there is none or it is older than days. */
    public String getCache(Context context, String type, String url, long days) {
        File file = getFile(context, type, url);
        if (!file.exists()) {
            return null;
        }
        if (System.currentTimeMillis() - file.lastModified() > days * DAY_MS) {
            file.delete();
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /** Stores data for (type, url), replacing any earlier entry. */
    public void inserDiskCache(Context context, String type, String url, String data, long days) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(getFile(context, type, url));
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public void removeCache(Context context, String type, String url, long days) {
        getFile(context, type, url).delete();
    }

    /**
     * True when the saved date (yyyy-MM-dd) is not today, or is missing or cannot be read as a
     * date.
     */
    public boolean updateCache(String savedDate) {
        if (savedDate == null) {
            return true;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            Date date = format.parse(savedDate);
            return !format.format(date).equals(format.format(new Date()));
        } catch (ParseException e) {
            return true;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
