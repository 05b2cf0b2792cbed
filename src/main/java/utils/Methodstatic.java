package utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.cyroren.media.RecorderImpl;
import com.lidroid.xutils.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import bean.CityModel;
import dbUtils.AllCityDBUtil;

/**
 * Static helpers shared by the screens: request signing, text and date formats, screen sizes,
 * image options and files, versions, and the video frame conversions.
 */
public class Methodstatic {

    /** Longest side, in px, of the pictures optImage writes. */
    private static final int MAX_IMAGE_SIDE = 1280;

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * Joins the entries in key order as key=value pairs separated by '&'. Nothing is encoded, so
     * the same string can be sent and signed.
     */
    public static String generateParamStr(TreeMap<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(String.valueOf(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * The map's parameters and the signature as a UTF-8 POST body, each value as generateParamStr
     * writes it: for a password or a token, which must not travel in a URL.
     */
    public static RequestParams generateBodyParams(TreeMap<String, Object> map, String signature) {
        RequestParams params = new RequestParams("UTF-8");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            params.addBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        params.addBodyParameter("signature", signature);
        return params;
    }

    /**
     * HMAC-SHA1 signature for a GET query: the Base64 of getHmacSHA, URL-encoded.
     */
    public static String getHmacSHA1(String data, String key) {
        try {
            return URLEncoder.encode(getHmacSHA(data, key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * HMAC-SHA1 of the UTF-8 data as Base64, not URL-encoded (form bodies are encoded by the
     * client).
     */
    public static String getHmacSHA(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sign = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sign, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-reads the UTF-8 bytes of s as ISO-8859-1 chars, for bodies sent with an ISO8859-1
     * RequestParams; the server reads the bytes back as UTF-8.
     */
    public static String utf8(String s) throws UnsupportedEncodingException {
        if (s == null) {
            return null;
        }
        return new String(s.getBytes("UTF-8"), "ISO-8859-1");
    }

    /** True if the string holds a Chinese (Han) character. */
    public static boolean iFChinese(String s) {
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(c);
        }
        return false;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The loader the application configured in its onCreate. */
    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Options that cache in memory and on disk; a radius above 0 rounds the corners (half the
     * view's width gives a round head).
     */
    public static DisplayImageOptions getOptions(int radius) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        if (radius > 0) {
            builder.displayer(new RoundedBitmapDisplayer(radius));
        }
        return builder.build();
    }

    /** The current time as yyyy-MM-dd HH:mm:ss. */
    public static String getFormatDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The one file camera captures are written to. Every call returns the same path, so the file
     * handed to the camera and the path read back afterwards agree.
     */
    public static File getPhotoFile() {
        return new File(Constants.getPicPath(), "photo.jpg");
    }

    /**
     * The file path behind a picked Uri: a document or content Uri is looked up in MediaStore, a
     * file Uri gives its own path. Null when no path is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes a scaled-down JPEG of the picture at srcPath to the picture directory under name and
     * returns that path.
     */
    public static String optImage(String srcPath, String name) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return optImage(BitmapFactory.decodeFile(srcPath, opts), name);
    }

    /**
     * Writes the bitmap, scaled down to at most MAX_IMAGE_SIDE px, as a JPEG to the picture
     * directory under name and returns that path. Nothing is written when there is no bitmap.
     */
    public static String optImage(Bitmap bitmap, String name) {
        String path = Constants.getPicPath() + "/" + name;
        if (bitmap == null) {
            return path;
        }
        Bitmap out = bitmap;
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_IMAGE_SIDE) {
            out = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_IMAGE_SIDE / longest,
                    bitmap.getHeight() * MAX_IMAGE_SIDE / longest, true);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            out.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /** A copy of the bitmap with its corners rounded by radius px. */
    public static Bitmap toRoundCorner(Context context, int unused, int radius, Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** The app's versionName. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The app's versionCode. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean checkEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    /** True if any network is connected. */
    public static boolean checkNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cities of the bundled city table whose bounding box holds the point. Never null: an
     * empty list when no box holds it.
     */
    public static List<CityModel> getCity(Context context, double lat, double lng) {
        ArrayList<CityModel> cities = new ArrayList<CityModel>();
        for (CityModel city : AllCityDBUtil.getList(context)) {
            if (lat >= city.getMin_lat() && lat <= city.getMax_lat()
                    && lng >= city.getMin_lng() && lng <= city.getMax_lng()) {
                cities.add(city);
            }
        }
        return cities;
    }

    /**
     * Crops the centred height x height square out of each width x height frame into result.
     * RecorderImpl's crop of the same form is an instance method, so it is not reachable here.
     */
    public static void crop(int[] argb, int width, int height, int[] result) {
        for (int i = 0; i < height; i++) {
            int start = width * (i + 1) - (width - height) / 2 - height;
            System.arraycopy(argb, start, result, height * i, height);
        }
    }

    /** Mirrors each row in place; see RecorderImpl.mirrorImage. */
    public static void mirrorImage(int[] data, int imgWidth, int imgHeight) {
        RecorderImpl.mirrorImage(data, imgWidth, imgHeight);
    }

    /** Rotates 90 degrees clockwise into rotatedData; see RecorderImpl.rotateImage. */
    public static void rotateImage(int[] data, int[] rotatedData, int imgWidth, int imgHeight) {
        RecorderImpl.rotateImage(data, rotatedData, imgWidth, imgHeight);
    }

    /** Writes the pixels as B, G, R, A bytes; see RecorderImpl.newTranslate. */
    public static void newTranslate(int[] data, byte[] rgb24, int width, int height) {
        RecorderImpl.newTranslate(data, rgb24, width, height);
    }
}
