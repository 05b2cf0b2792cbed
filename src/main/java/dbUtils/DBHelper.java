/*
 * Defines the schema of the app's local database trip_together.db through SQLiteOpenHelper.
 * SQLiteOpenHelper calls onCreate when the file does not yet exist and onUpgrade when VERSION is
 * higher than the version stored in the file. onCreate creates all eight tables in one pass. The
 * travelnote, travelnoteitem and message tables key rows by an autoincrementing idFlag, while user
 * and travelnoteevaluate have no primary key.
 */
package dbUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用于创建数据库和数据表以及表的创建与更新
 * 
 * @ClassName: DBHelper
 * 
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "trip_together.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs instead of
	 * onCreate, so table changes in onCreate alone only reach new installs.
	 */
	public static final int VERSION = 1;

	/**
	 * A null factory means default cursors are used; the file is only created or opened when a
	 * readable or writable database is first requested.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * SQLiteOpenHelper runs onCreate inside a transaction, so if any of these statements throws,
	 * none of the tables is kept.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建user表
		db.execSQL("create table user(user_id integer,nick varchar(80),account varchar(80),password varchar(20),sex varchar(2),city varchar(10),cityCode varchar(10),travellike varchar(80),travelplan varchar(80))");
		// 创建travelnote表
		db.execSQL("create table travelnote(idFlag integer primary key autoincrement,user_id varchar(80),userCode varchar(80),account varchar(80),nickName varchar(80),realName varchar(80),title varchar(80),htmlUrl varchar(100),travelCity varchar(10),travelCityCode varchar(10),travelStartTime varchar(10),travelStopTime varchar(10),createTime varchar(20),viewTotal integer,favTotal integer,evaluateTotal integer,zanTotal integer,shareTotal integer,isRanking integer,status integer,coverPic varchar(100),travelNoteId varchar(20),isParise varchar(20),isAttention integer)");
		//创建travelnoteitem表
		db.execSQL("create table travelnoteitem(idFlag integer primary key autoincrement,pIdFlag integer,noteTime varchar(10),content text,mediaUrl varchar(80),coverPic varchar(80),lng varchar(20),lngStr varchar(20),lat varchar(20),latStr varchar(20),praiseTotal integer,status integer,cType integer,createTime varchar(20),id varchar(20),travelNoteId varchar(20),travelNoteCover varchar(10))");
		//创建travelnoteevaluate表
		db.execSQL("create table travelnoteevaluate (id integer,user_id integer,user_code integer,account varchar(80),nick varchar(80),travelNoteId integer,level integer,content text,createTime varchar(20)) ");
		//创建travelnotefavorite表
		db.execSQL("create table travelnotefavorite (id integer primary key autoincrement,account varchar(50))");
		//创建history表
		db.execSQL("create table history (id integer primary key autoincrement,cityCode varchar(20),cityName varchar(30),json varchar(1000))");
		//创建merchantfavorite表
		db.execSQL("create table merchantfavorite (id integer primary key autoincrement,account varchar(50),category varchar(20),merchantId varchar(20),json varchar(1000))");
		//创建message 表
		db.execSQL("create table message (idFlag integer primary key autoincrement,id integer,fromUserId integer,fromUserAccount varchar(80),fromNickName varchar(80),toUserId integer,toUserAccount varchar(80),toNickName varchar(80),msgType integer,description text,status integer,createTime varchar(20),travelNoteId integer)");
	}

	/**
	 * The empty body leaves existing tables unchanged when the version rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
