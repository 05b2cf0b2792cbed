/*
 * Serves hotspot rate rows from a SQLite file that ships with the app. Each public query calls
 * getDb, which copies rate.db from the app assets into the app's databases folder when no copy
 * exists yet. The query then reads its rows into RateBean objects and closes the database before
 * returning. Prices come back as the text form of a double, so a stored 5 reads as "5.0", and
 * getRateList also uses that text as its key.
 */
package renmerix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import utils.SharedPreferencesUtils;

public class RateDBUtil {

	public static final String RATEDB_NAME = "rate.db";

	/**
	 * Opens a new handle on each call, and every caller here closes it. The path is /data followed
	 * by the data directory, the package name and databases/.
	 */
	private static SQLiteDatabase getDb(Context con) {
		String PACKAGE_NAME = con.getPackageName();
		String DB_PATH = "/data"
				+ Environment.getDataDirectory().getAbsolutePath() + "/"
				+ PACKAGE_NAME + "/databases/";

		String dbfile = DB_PATH + RATEDB_NAME;// 数据库的名字

		try {
			boolean dbExist = new File(dbfile).exists();

			// 数据库不存在时从assets复制
			if (!dbExist) {
				// Each fresh copy from the assets resets the stored rate version to 0.
				SharedPreferencesUtils.saveRateVersionCode(con, 0);
				new File(DB_PATH).mkdirs();
				InputStream is = con.getAssets().open(RATEDB_NAME);// 数据库的名字
				FileOutputStream fos = new FileOutputStream(dbfile);

				// 取出字节
				byte[] buffer = new byte[1024 * 4];

				int len;
				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();

			}
		} catch (Exception e) {
			// A failed copy is only logged. The open below still runs and creates an empty
			// database if no file exists at the path.
			e.printStackTrace();

		}
		return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
	}

	/**
	 * 返回价格、计费标准备注
	 * 
	 * @param context
	 * @param ssid
	 * @return 以价格为键的计费标准
	 */
	public static HashMap<String, RateBean> getRateList(Context context,
			String ssid) {
		SQLiteDatabase db = RateDBUtil.getDb(context);
		ArrayList<RateBean> retList = new ArrayList<RateBean>();

		// 返回编辑的
		String sql = "select distinct(price) as price,remark from hotspot_rate where ssid=?";
		// DISTINCT applies to the whole price and remark pair, so one price with two different
		// remarks gives two rows.
		Cursor cu = db.rawQuery(sql, new String[] { ssid });
		while (cu.moveToNext()) {
			RateBean b = new RateBean();
			b.setSsid(ssid);
			b.setPrice(cu.getDouble(0) + "");
			b.setRemark(cu.getString(1));
			retList.add(b);
		}

		// When the ssid has no rows, every row in the table is read instead, and each bean is
		// still given the requested ssid.
		if (retList.size() < 1) {
			// 未编辑
			String sqlb = "select distinct(price) as price,remark from hotspot_rate";
			cu = db.rawQuery(sqlb, new String[] {});
			while (cu.moveToNext()) {
				RateBean b = new RateBean();
				b.setSsid(ssid);
				b.setPrice(cu.getDouble(0) + "");
				b.setRemark(cu.getString(1));
				retList.add(b);
			}
		}
		db.close();

		HashMap<String, RateBean> map = new HashMap<String, RateBean>();
		for (RateBean b : retList) {
			// Rows with the same price text collapse to one entry and the last one read wins. For
			// example, 5.0 with remark A and then remark B keeps B.
			map.put(b.getPrice(), b);
		}

		return map;
	}

	/**
	 * 返回价格、国家名称、计费标准备注
	 * 
	 * @param context
	 * @param ssid
	 * @param countryCode
	 * @return 第一条匹配的计费标准
	 */
	public static RateBean getRateBean(Context context, String ssid,
			String countryCode) {
		SQLiteDatabase db = RateDBUtil.getDb(context);
		ArrayList<RateBean> retList = new ArrayList<RateBean>();

		String sql = "select price,countryName_zh,countryName_en,remark from hotspot_rate where ssid=? and countryCode=?";

		Cursor cu = db.rawQuery(sql, new String[] { ssid, countryCode });

		while (cu.moveToNext()) {

			RateBean b = new RateBean();
			b.setSsid(ssid);
			b.setCountry(countryCode);
			b.setPrice(cu.getDouble(0) + "");
			b.setName_zh(cu.getString(1));
			b.setName_en(cu.getString(2));
			b.setRemark(cu.getString(3));
			retList.add(b);
		}

		db.close();

		// With no row for this ssid and country code, get(0) throws IndexOutOfBoundsException.
		// With several rows, only the first is returned.
		return retList.get(0);
	}

	/**
	 * 返回全部合作热点的价格、国家名称、计费标准备注
	 * 
	 * @param context
	 * @return 按 ssid 排序的计费标准
	 */
	public static ArrayList<RateBean> getAllRates(Context context) {
		SQLiteDatabase db = RateDBUtil.getDb(context);
		ArrayList<RateBean> retList = new ArrayList<RateBean>();

		String sql = "select ssid,countryCode,countryName_zh,countryName_en,price,remark from hotspot_rate order by ssid";
		Cursor cu = db.rawQuery(sql, new String[] {});
		while (cu.moveToNext()) {
			RateBean b = new RateBean();
			b.setSsid(cu.getString(0));
			b.setCountry(cu.getString(1));
			b.setName_zh(cu.getString(2));
			b.setName_en(cu.getString(3));
			b.setPrice(cu.getDouble(4) + "");
			b.setRemark(cu.getString(5));
			retList.add(b);
		}
		cu.close();
		db.close();

		return retList;
	}
}
