/*
 * Reads city records from a prebuilt SQLite database bundled in the app's assets. copyAssetsFile
 * copies the asset into the app's private files directory, skipping the copy when the file already
 * exists, and getDb opens that copy. getList and getCity each open it, map tblCityMap rows into
 * CityModel objects and close it. Column positions are fixed: 0 is the code, 1 the name, 2 and 3
 * the centre longitude and latitude, and 4 to 7 the max longitude, min longitude, max latitude and
 * min latitude.
 */
package dbUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bean.CityModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 城市信息数据表操作帮助类
 */
public class AllCityDBUtil {

	public static final String CITYDB_NAME = "AllCityMap.db";

	/**
	 * 复制数据库资源文件数据库文件到/data/data/package name/files目录
	 * 
	 * @param fileName
	 * @param context
	 * @return 所复制的数据库的绝对路径
	 * @throws IOException
	 */
	public static String copyAssetsFile(String fileName, Context context)
			throws IOException {
		String result = null;

		InputStream inputStream = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		File file = null;
		try {
			file = new File(context.getFilesDir().getPath() + "/" + fileName);

			// An existing copy is never replaced, so a changed asset only takes effect once the
			// old file is gone; the absolute path is returned in both cases.
			if (!file.exists()) {
				inputStream = context.getAssets().open(fileName);
				bis = new BufferedInputStream(inputStream);

				// openFileOutput writes into getFilesDir(), the same directory as the File checked
				// above, so both refer to one file.
				bos = new BufferedOutputStream(context.openFileOutput(fileName,
						Context.MODE_PRIVATE));

				int read = -1;
				// Copies in 512-byte chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[512];
				while ((read = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, read);
				}

				bos.flush();
			}

			result = file.getAbsolutePath();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.close();
			}
		}

		return result;
	}

	/**
	 * 获取数据库对象
	 * 
	 * @param context
	 * @return
	 */
	private static SQLiteDatabase getDb(Context context) {
		SQLiteDatabase db = null;
		String path = "";
		try {
			path = copyAssetsFile(CITYDB_NAME, context);
		} catch (IOException e) {
			// Returns null when the asset cannot be copied.
			return db;
		}

		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		return db;
	}

	/**
	 * 获取城市列表
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<CityModel> getList(Context context) {
		SQLiteDatabase db = getDb(context);
		ArrayList<CityModel> cityList = new ArrayList<CityModel>();

		String sql = "select * from tblCityMap";

		// An empty argument array is passed because the query has no placeholders.
		Cursor cursor = db.rawQuery(sql, new String[] {});
		while (cursor.moveToNext()) {
			CityModel cityModel = new CityModel();
			cityModel.setCityCode(cursor.getString(0));
			cityModel.setCityName(cursor.getString(1));
			cityModel.setCenter_lat(cursor.getDouble(3));
			cityModel.setCenter_lng(cursor.getDouble(2));
			cityModel.setMax_lat(cursor.getDouble(6));
			cityModel.setMax_lng(cursor.getDouble(4));
			cityModel.setMin_lat(cursor.getDouble(7));
			cityModel.setMin_lng(cursor.getDouble(5));
			cityList.add(cityModel);
		}

		if (db != null) {
			db.close();
		}

		return cityList;
	}

	/**
	 * Returns the city whose CityCode equals cityCode, using the same column mapping as getList,
	 * or null when no row matches; if several rows match, each pass overwrites cityModel, so the
	 * last row wins.
	 */
	public static CityModel getCity(Context context, String cityCode) {
		CityModel cityModel = null;
		SQLiteDatabase db = getDb(context);

		String sql = "select * from tblCityMap where CityCode=?";
		// cityCode is bound as a query parameter rather than joined into the SQL text.
		Cursor cursor = db.rawQuery(sql, new String[] { cityCode });

		while (cursor.moveToNext()) {
			cityModel = new CityModel();
			cityModel.setCityCode(cursor.getString(0));
			cityModel.setCityName(cursor.getString(1));
			cityModel.setCenter_lat(cursor.getDouble(3));
			cityModel.setCenter_lng(cursor.getDouble(2));
			cityModel.setMax_lat(cursor.getDouble(6));
			cityModel.setMax_lng(cursor.getDouble(4));
			cityModel.setMin_lat(cursor.getDouble(7));
			cityModel.setMin_lng(cursor.getDouble(5));
		}

		if (cursor != null) {
			cursor.close();
		}

		if (db != null) {
			db.close();
		}

		return cityModel;
	}
}
