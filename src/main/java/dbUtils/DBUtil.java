/*
 * Stores and reads a travel app's local data in SQLite: travel notes and their content items,
 * favorited notes, searched hotels kept as history, favorited merchants, and messages. Every
 * public method runs the same cycle on the shared database field: reopen it through dbHelper if an
 * earlier call closed it, begin a transaction, do the work, mark the transaction successful, then
 * end the transaction and close the connection in a finally block. Because each call closes the
 * connection and the next one reopens it, callers can use the methods in any order on one
 * instance. Hotel objects are stored whole as Gson JSON text, while the other beans are mapped
 * column by column.
 */
package dbUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import bean.CityModel;
import bean.Hotel;
import bean.Message;
import bean.Record;
import bean.RecordItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance wraps one helper and one connection, and the methods share no other state. Each
 * list is fully built from its cursor before the connection is closed, so callers get plain beans
 * that do not depend on the database.
 */
public class DBUtil {
    /**
     * Source of connections; it is asked again whenever database has been closed by an earlier
     * call.
     */
    private DBHelper dbHelper;
    /**
     * Current connection. A method that finds it closed replaces it with a new writable one, and
     * closes it again at the end of that method.
     */
    private SQLiteDatabase database;
    public DBUtil(Context context) {

        dbHelper=new DBHelper(context);
        // The constructor opens a connection right away, so the first method call finds it open
        // and skips the reopen step.
        database=dbHelper.getWritableDatabase();
    }
	/*
	 * 记录操作
	 */
    public void insertRecord(Record record) {
        // Inserts one note row. Every method starts with this isOpen check because the previous
        // call ended with close(). Without the reopen, beginTransaction would run on a closed
        // database and throw an IllegalStateException.
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id",record.getUserId());
            cv.put("userCode",record.getUserCode());
            cv.put("account",record.getAccount());
            cv.put("nickName",record.getNickName());
            cv.put("realName",record.getRealName());
            cv.put("title",record.getTitle());

            cv.put("travelCity",record.getTravelCity());
            cv.put("travelCityCode",record.getTravelCityCode());
            cv.put("travelStartTime",record.getTravelStartTime());
            cv.put("zanTotal",record.getPraiseTotal());
            cv.put("viewTotal",record.getViewTotal());
            cv.put("createTime",record.getCreateTime());
            cv.put("status",record.getStatus());
            cv.put("isParise",record.getIsPraise());
            cv.put("isAttention",record.getIsAttention());
            // insert returns the new row id, or -1 on failure, but the result is discarded. A
            // failed insert therefore still commits an empty transaction and the method returns
            // normally.
            database.insert("travelnote", null, cv);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Closing here means no caller can keep this connection between calls; the next method
            // reopens it.
            database.close();
        }
    }

    /**
     * Batch insert that compiles the 19-column statement once and rebinds it for each record. The
     * whole batch runs inside one transaction, so it commits or rolls back as a unit.
     */
    public void insertRecords(List<Record> records) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        StringBuilder sb=new StringBuilder();
        sb.append("insert into travelnote (travelNoteId,user_id,userCode,account," +
                "nickName,realName,title,travelCityCode,travelCity,travelStartTime," +
                "travelStopTime,createTime,viewTotal,favTotal,evaluateTotal,shareTotal," +
                "isRanking,status,coverPic) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                "?,?,?)");
        // The compiled statement belongs to this connection, which the finally block closes, so it
        // is only valid during this call.
        SQLiteStatement statement=database.compileStatement(sb.toString());
        database.beginTransaction();
        try {
            for(Record record:records){
                // bindString rejects null, so the fields that may be missing are replaced by ""
                // before binding. The remaining string fields (id, userId, userCode, account,
                // title, city fields, start and create times) must be non-null, or the bind
                // throws.
                statement.bindString(1,record.getId());
                statement.bindString(2,record.getUserId());
                statement.bindString(3,record.getUserCode());
                statement.bindString(4, record.getAccount());
                statement.bindString(5,record.getNickName()==null?"":record.getNickName());
                statement.bindString(6,record.getRealName()==null?"":record.getRealName());
                statement.bindString(7, record.getTitle());
                statement.bindString(8,record.getTravelCityCode());
                statement.bindString(9,record.getTravelCity());
                statement.bindString(10,record.getTravelStartTime());
                statement.bindString(11,record.getTravelStopTime()==null?"":record.getTravelStopTime());
                statement.bindString(12,record.getCreateTime());
                // Counts are bound with bindDouble, so they reach SQLite as floating values, and
                // the column's declared type decides how they are stored.
                statement.bindDouble(13, record.getViewTotal());
                statement.bindDouble(14, record.getFavTotal());
                statement.bindDouble(15, record.getEvaluateTotal());
                statement.bindDouble(16, record.getShareTotal());
                // Any non-null isRanking value becomes 1 and null becomes 0, whatever the value
                // itself is.
                statement.bindDouble(17,record.getIsRanking()==null?0:1);
                statement.bindDouble(18,record.getStatus());
                statement.bindString(19,record.getCoverPic()==null?"":record.getCoverPic());
                // executeInsert runs with the current bindings. The next iteration overwrites all
                // 19 slots, so no value carries over from the previous record.
                statement.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    /**
     * Returns every travelnote row for one account, built in select-list order; an account with no
     * rows gives an empty list.
     */
    public  List<Record> queryRecord(String account){
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        // The select list fixes the cursor indexes used below: 0 is idFlag, 10 is zanTotal (read
        // as the praise total) and 15 is travelNoteId.
        String selectSql="select idFlag,user_id,userCode,account,nickName,realName,title,travelCity,travelCityCode,travelStartTime,zanTotal,viewTotal,createTime,status,coverPic,travelNoteId,isParise,isAttention from travelnote where account=?";
        List<Record> records=new ArrayList<>();
        try {
            database.setTransactionSuccessful();
            Cursor cursor=database.rawQuery(selectSql,new String[]{account});
            while (cursor.moveToNext()){
                Record record=new Record();
                // idFlag is an integer column turned into a String for the bean; for example, 7
                // becomes "7".
                record.setIdFlag(cursor.getInt(0)+"");
                record.setUserId(cursor.getString(1));
                record.setUserCode(cursor.getString(2));
                record.setAccount(cursor.getString(3));
                record.setNickName(cursor.getString(4));
                record.setRealName(cursor.getString(5));
                record.setTitle(cursor.getString(6));

                record.setTravelCity(cursor.getString(7));
                record.setTravelCityCode(cursor.getString(8));
                record.setTravelStartTime(cursor.getString(9));
                record.setPraiseTotal(cursor.getInt(10));
                record.setViewTotal(cursor.getInt(11));
                record.setCreateTime(cursor.getString(12));
                record.setStatus(cursor.getInt(13));
                record.setCoverPic(cursor.getString(14));
                // Column 15, travelNoteId, fills the bean's id, while idFlag holds the local row
                // key. deleteRecord matches on idFlag and deleteRecordByTravelNoteId matches on
                // travelNoteId.
                record.setId(cursor.getString(15));
                records.add(record);
            }
            // The cursor is fully read and closed before finally closes the connection.
            cursor.close();
        } finally {
            database.endTransaction();
            database.close();
        }
        return records;
    }

    /**
     * Updates the travelnote rows whose column named by field equals fieldValue, setting each map
     * key as a column to its mapped value.
     */
    public void updateRecord(HashMap map,String field,String fieldValue) {

        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            // The raw HashMap is read as String keys to Object values. Integer values are stored
            // as integers and every other value is cast to String, so a Long, Double or Boolean
            // value throws ClassCastException, which leaves the transaction unmarked and rolls it
            // back. A null value passes the cast and stores NULL.
            Set<Map.Entry<String,Object>> set=map.entrySet();
            Iterator<Map.Entry<String,Object>> iterator=set.iterator();
            while(iterator.hasNext()){
                Map.Entry<String,Object> entry=iterator.next();
                if(entry.getValue() instanceof Integer){
                    cv.put(entry.getKey(),(Integer)entry.getValue());
                }else{
                    cv.put(entry.getKey(),(String)entry.getValue());
                }
            }
            // field is placed into the where clause as text and must be a column name, while
            // fieldValue is bound. For example, map {title: "Trip", status: 1} with field "idFlag"
            // and value "5" sets title and status on the row whose idFlag is 5.
            database.update("travelnote", cv, field+"=?", new String[]{fieldValue});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Deletes by the local key idFlag and reports whether any row matched. Any exception is
     * swallowed and yields false.
     */
    public boolean deleteRecord(String deleteRecordIdFlag) {
        boolean deleteSuccess=false;
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            int num=database.delete("travelnote", "idFlag=?",new String[]{deleteRecordIdFlag});
            database.setTransactionSuccessful();
            // delete returns the number of rows removed, so an unknown idFlag gives false without
            // an error.
            deleteSuccess=num>0;
        } catch (Exception e) {

        }finally {
            database.endTransaction();
            database.close();
        }
        return deleteSuccess;
    }
    /**
     * Works like deleteRecord but matches the travelNoteId string instead of idFlag.
     */
    public boolean deleteRecordByTravelNoteId(String id) {
        boolean deleteSuccess=false;
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            int num=database.delete("travelnote", "travelNoteId=?",new String[]{id});
            database.setTransactionSuccessful();
            deleteSuccess=num>0;
        } catch (Exception e) {

        }finally {
            database.endTransaction();
            database.close();
        }
        return deleteSuccess;
    }
    /**
     * Empties travelnote and returns false when the table was already empty, because num is 0
     * then.
     */
    public boolean deleteRecordAll() {
        boolean deleteSuccess=false;
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            // A null where clause deletes all rows, and the row count is still returned.
            int num=database.delete("travelnote", null,null);
            database.setTransactionSuccessful();
            deleteSuccess=num>0;
        } catch (Exception e) {

        }finally {
            database.endTransaction();
            database.close();
        }
        return deleteSuccess;
    }
    /**
     * Reads the largest idFlag in travelnote.
     */
    public int getRecordId() {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        String selectSql="select max(idFlag) from travelnote";
        int id=0;
        try {
            Cursor cursor=database.rawQuery(selectSql, null);
            // An aggregate query without GROUP BY yields exactly one row, so the loop runs once
            // and id takes that value.
            while(cursor.moveToNext()){
                id=cursor.getInt(0);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return id;
    }
    /**
     * Runs the same largest-idFlag lookup on travelnoteitem.
     */
    public int getRecordItemId() {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        String selectSql="select max(idFlag) from travelnoteitem";
        int id=0;
        try {
            Cursor cursor=database.rawQuery(selectSql, null);
            while(cursor.moveToNext()){
                id=cursor.getInt(0);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return id;
    }
    /*
     * 记录内容表的操作
     */
    public void insertRecordItem(RecordItem recordItem) {
        // Inserts one content item under the parent note given by pIdFlag. New items always start
        // with status 0, which is the status queryRecordItembystatus filters on.
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("status",0);
            cv.put("createTime",recordItem.getCreateTime());
            cv.put("pIdFlag",recordItem.getpIdFlag());
            cv.put("content", recordItem.getContent());
            cv.put("mediaUrl", recordItem.getMediaUrl());
            cv.put("coverPic", recordItem.getCoverPic());
            cv.put("cType", recordItem.getcType());
            // The boolean is stored as the text "true" or "false". The query methods turn it back
            // with Boolean.valueOf, which yields true only for "true" in any letter case.
            cv.put("travelNoteCover", String.valueOf(recordItem.isTravelNoteCover()));
            database.insert("travelnoteitem", null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    /**
     * Lists the items of one parent whose status is 0, highest id first.
     */
    public  List<RecordItem> queryRecordItembystatus(String pIdFlag){
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        String selectSql="select idFlag,pIdFlag,noteTime,content,mediaUrl,coverPic,lng,lat,cType,createTime,status,id,travelNoteId,travelNoteCover from travelnoteitem where pIdFlag=? and status=? order by id desc ";
        List<RecordItem> recordItems=new ArrayList<>();
        try {
            // Both where arguments are bound as strings, with status passed as "0".
            Cursor cursor=database.rawQuery(selectSql,new String[]{pIdFlag,"0"});
            while (cursor.moveToNext()){
                String content=cursor.getString(3);
                String mediaUrl=cursor.getString(4);
                String coverPic=cursor.getString(5);
                String createTime=cursor.getString(9);
                Log.i("database----->",content+createTime+mediaUrl);
                RecordItem recordItem=new RecordItem();
                recordItem.setIdFlag(cursor.getInt(0)+"");
                // noteTime is filled from createTime (column 9), so both bean fields carry the
                // same value.
                recordItem.setNoteTime(createTime);
                // lng and lat are read as text: null or empty gives 0.0, and anything else goes
                // through parseDouble. Non-numeric text throws NumberFormatException, which leaves
                // the method only after finally has closed the connection.
                if (TextUtils.isEmpty(cursor.getString(6))){
                    recordItem.setLng(0d);
                }else{
                    recordItem.setLng(Double.parseDouble(cursor.getString(6)));
                }
                if (TextUtils.isEmpty(cursor.getString(7))){
                    recordItem.setLat(0d);
                }else{
                    recordItem.setLat(Double.parseDouble(cursor.getString(7)));
                }
                recordItem.setcType(cursor.getInt(8));
                // Status is set to 0 directly, since the where clause admits only status 0.
                recordItem.setStatus(0);
                recordItem.setContent(content);
                recordItem.setCreateTime(createTime);
                recordItem.setMediaUrl(mediaUrl);
                recordItem.setCoverPic(coverPic);
                recordItem.setId(cursor.getString(11));
                recordItem.setTravelNoteId(cursor.getString(12));
                recordItem.setTravelNoteCover(Boolean.valueOf(cursor.getString(13)));
                recordItems.add(recordItem);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return recordItems;
    }

    /**
     * Uses the same mapping as queryRecordItembystatus without the status filter, so status comes
     * from column 10 instead of being fixed.
     */
    public  List<RecordItem> queryRecordItem(String pIdFlag){
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        String selectSql="select idFlag,pIdFlag,noteTime,content,mediaUrl,coverPic,lng,lat,cType,createTime,status,id,travelNoteId,travelNoteCover from travelnoteitem where pIdFlag=? order by id desc ";
        List<RecordItem> recordItems=new ArrayList<>();
        try {
            Cursor cursor=database.rawQuery(selectSql,new String[]{pIdFlag});
            while (cursor.moveToNext()){
                String content=cursor.getString(3);
                String mediaUrl=cursor.getString(4);
                String coverPic=cursor.getString(5);
                String createTime=cursor.getString(9);
                Log.i("database----->",content+createTime+mediaUrl);
                RecordItem recordItem=new RecordItem();
                recordItem.setIdFlag(cursor.getInt(0)+"");
                recordItem.setNoteTime(createTime);
                if (TextUtils.isEmpty(cursor.getString(6))){
                    recordItem.setLng(0d);
                }else{
                    recordItem.setLng(Double.parseDouble(cursor.getString(6)));
                }
                if (TextUtils.isEmpty(cursor.getString(7))){
                    recordItem.setLat(0d);
                }else{
                    recordItem.setLat(Double.parseDouble(cursor.getString(7)));
                }
                recordItem.setcType(cursor.getInt(8));
                recordItem.setStatus(cursor.getInt(10));
                recordItem.setContent(content);
                recordItem.setCreateTime(createTime);
                recordItem.setMediaUrl(mediaUrl);
                recordItem.setCoverPic(coverPic);
                recordItem.setId(cursor.getString(11));
                recordItem.setTravelNoteId(cursor.getString(12));
                recordItem.setTravelNoteCover(Boolean.valueOf(cursor.getString(13)));
                recordItems.add(recordItem);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return recordItems;
    }
    /**
     * Returns every item of every note, highest id first, with the same lng/lat and cover handling
     * as the per-parent queries.
     */
    public  List<RecordItem> queryAllRecordItem(){
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        // The cursor indexes below follow this select list, the same as queryRecordItem's.
        String selectSql="select idFlag,pIdFlag,noteTime,content,mediaUrl,coverPic,lng,lat,cType,createTime,status,id,travelNoteId,travelNoteCover from travelnoteitem order by id desc ";
        List<RecordItem> recordItems=new ArrayList<>();
        try {
            Cursor cursor=database.rawQuery(selectSql, null);
            while (cursor.moveToNext()){
                String content=cursor.getString(3);
                String mediaUrl=cursor.getString(4);
                String coverPic=cursor.getString(5);
                String createTime=cursor.getString(9);
                Log.i("database----->",content+createTime+mediaUrl);
                RecordItem recordItem=new RecordItem();
                recordItem.setIdFlag(cursor.getInt(0)+"");
                recordItem.setNoteTime(createTime);
                if (TextUtils.isEmpty(cursor.getString(6))){
                    recordItem.setLng(0d);
                }else{
                    recordItem.setLng(Double.parseDouble(cursor.getString(6)));
                }
                if (TextUtils.isEmpty(cursor.getString(7))){
                    recordItem.setLat(0d);
                }else{
                    recordItem.setLat(Double.parseDouble(cursor.getString(7)));
                }
                recordItem.setcType(cursor.getInt(8));
                recordItem.setStatus(cursor.getInt(10));
                recordItem.setContent(content);
                recordItem.setCreateTime(createTime);
                recordItem.setMediaUrl(mediaUrl);
                recordItem.setCoverPic(coverPic);
                recordItem.setId(cursor.getString(11));
                recordItem.setTravelNoteId(cursor.getString(12));
                recordItem.setTravelNoteCover(Boolean.valueOf(cursor.getString(13)));
                recordItems.add(recordItem);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return recordItems;
    }
    /**
     * Generic form of updateRecord for any table. table and field are placed into the SQL as text,
     * and only fieldValue is bound.
     */
    public void updateData(String table,HashMap<String,Object> map,String field,String fieldValue) {

        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues cv=new ContentValues();
            Set<Map.Entry<String,Object>> set=map.entrySet();
            Iterator<Map.Entry<String,Object>> iterator=set.iterator();
            while(iterator.hasNext()){
                Map.Entry<String,Object> entry=iterator.next();
                // Uses the same value rule as updateRecord: Integer stays numeric, and everything
                // else must be a String or null.
                if(entry.getValue() instanceof Integer){
                    cv.put(entry.getKey(),(Integer)entry.getValue());
                }else{
                    cv.put(entry.getKey(),(String)entry.getValue());
                }
            }
            database.update(table, cv, field+"=?", new String[]{fieldValue});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Removes every content item of every note.
     */
    public void deleteRecordItemAll() {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("travelnoteitem", null,null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    /**
     * The three item deletes differ only in the column matched: idFlag here, mediaUrl and id
     * below. A value that matches nothing deletes nothing and raises no error.
     */
    public void deleteRecordItem(String deleteRecordIdFlag) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("travelnoteitem", "idFlag=?", new String[]{deleteRecordIdFlag});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    /**
     * Removes every item that shares this mediaUrl, not just one.
     */
    public void deleteRecordItembyUrl(String mediaUrl) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("travelnoteitem", "mediaUrl=?", new String[]{mediaUrl});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    public void deleteRecordItemById(String id) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("travelnoteitem", "id=?", new String[]{id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    /**
     * 游记收藏表的操作
     */
    public void insertCollectRecord(String account,Record readRecord) {
        // Copies a note into travelnotefavorite. The stored account comes from
        // readRecord.getAccount(), and deleteCollectRecord later matches on id and account.
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", readRecord.getId());
            cv.put("idFlag",readRecord.getIdFlag());
            cv.put("title",readRecord.getTitle());
            cv.put("userId",readRecord.getUserId());
            cv.put("userCode",readRecord.getUserCode());
            cv.put("account",readRecord.getAccount());
            cv.put("nickName",readRecord.getNickName());
            cv.put("realName",readRecord.getRealName());
            cv.put("travelStartTime",readRecord.getTravelStartTime());
            cv.put("travelStopTime",readRecord.getTravelStopTime());
            cv.put("createTime",readRecord.getCreateTime());
            cv.put("viewTotal",readRecord.getViewTotal());
            cv.put("favTotal",readRecord.getFavTotal());
            cv.put("evaluateTotal",readRecord.getEvaluateTotal());
            cv.put("shareTotal",readRecord.getShareTotal());

            cv.put("isRanking",readRecord.getIsRanking());
            cv.put("status",readRecord.getStatus());
            cv.put("coverPic",readRecord.getCoverPic());
            cv.put("travelCityCode",readRecord.getTravelCityCode());
            cv.put("travelCity",readRecord.getTravelCity());
            cv.put("isFav",readRecord.getIsFav());
            database.insert("travelnotefavorite", null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            // closeDB is used here instead of close; it checks isOpen first.
            closeDB();
        }
    }

    /**
     * Deletes only the favorite row whose id and account both match, so another account's copy of
     * the same note stays.
     */
    public void deleteCollectRecord(String account,String id) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("travelnotefavorite", "id=? and account=?", new String[]{id,account});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            closeDB();
        }
    }

    /***
     * 历史查询
     * @param hotel
     */
    public void insertHistory(Hotel hotel) {
        // Saves a hotel as search history. The whole bean is stored as Gson JSON, with cityCode
        // and cityName also kept as plain columns for filtering and for the city list.
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            Gson gson=new Gson();
            String json=gson.toJson(hotel);
            Log.i("insertHistory", "json---->"+json);
            ContentValues cv = new ContentValues();
            cv.put("cityCode", hotel.getCityCode());
            cv.put("cityName", hotel.getCityName());
            cv.put("json", json);
            database.insert("history", null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            closeDB();
        }
    }

    /**
     * Returns the history hotels for one city code, newest id first, each rebuilt from JSON. The
     * parameter is compared with cityCode, not cityName.
     */
    public List<Hotel> getHistotyList(String city) {
        List<Hotel> hisMerchantsList=new ArrayList<Hotel>();
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            // Filtering and ordering run on plain columns; the JSON text is parsed only after a
            // row has been chosen.
            String sql="select json from history where cityCode=? order by id desc";
            Cursor cursor=database.rawQuery(sql,new String[]{city});
            Gson gson=new Gson();
            Hotel hisMerchant=null;
            while(cursor.moveToNext()){
                // JSON that fails to parse throws inside the try. The catch prints it and the list
                // built so far is returned; null results are skipped.
                hisMerchant=gson.fromJson(cursor.getString(0), Hotel.class);
                Log.i("historyM", "hisMerchant"+cursor.getString(0));
                if(hisMerchant!=null){
                    hisMerchantsList.add(hisMerchant);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
            closeDB();
        }
        return hisMerchantsList;
    }
    public List<CityModel> getCityFromHistory() {
        List<CityModel> cityModels=new ArrayList<CityModel>();
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            // distinct applies to the cityCode and cityName pair, so one code stored with two
            // different names yields two entries.
            String sql="select distinct cityCode,cityName from history order by id desc";
            Cursor cursor=database.rawQuery(sql,null);
            while(cursor.moveToNext()){
                CityModel cityModel=new CityModel();
                cityModel.setCityCode(cursor.getString(0));
                cityModel.setCityName(cursor.getString(1));
                cityModels.add(cityModel);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
            closeDB();
        }
        return cityModels;
    }
    /***
     * 收藏操作
     */
    public void insertMerchant(String account,String category,String merchantId,Hotel hotel) {
        // Saves a merchant favorite under account and category. merchantId is kept as its own
        // column, so deleteMerchant can find the row without parsing JSON.
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            Gson gson=new Gson();
            String json=gson.toJson(hotel);
            Log.i("insertMerchant", "json---->"+json);
            ContentValues cv = new ContentValues();
            cv.put("account", account);
            cv.put("category", category);
            cv.put("merchantId", merchantId);
            cv.put("json", json);
            database.insert("merchantfavorite", null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            closeDB();
        }
    }

    /**
     * Removes the favorite with this merchantId for this account, whatever its category.
     */
    public void deleteMerchant(String account,String merchantId) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("merchantfavorite", "account=? and merchantId=?", new String[]{account,merchantId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            closeDB();
        }
    }

    /**
     * Returns one account's favorites in one category, newest id first, parsed from JSON the same
     * way getHistotyList does. A parse failure ends the loop and returns what was read before it.
     */
    public List<Hotel> queryMerchant(String account,String category) {
        List<Hotel> merchantsList=new ArrayList<Hotel>();
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            String sql="select json from merchantfavorite where account=? and category=? order by id desc";
            Cursor cursor=database.rawQuery(sql,new String[]{account,category});
            Gson gson=new Gson();
            Hotel merchant=null;
            while(cursor.moveToNext()){
                merchant=gson.fromJson(cursor.getString(0), Hotel.class);
                Log.i("favoriteM", "favoriteMerchant"+cursor.getString(0));
                if(merchant!=null){
                    merchantsList.add(merchant);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
            closeDB();
        }
        return merchantsList;
    }
    /**
     * Stores a message with all twelve bean fields mapped to columns by name. Unlike the history
     * and favorite inserts, any exception reaches the caller after the rollback.
     */
    public void insertMessage(Message message) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", message.getId());
            cv.put("fromUserId", message.getFromUserId());
            cv.put("fromUserAccount", message.getFromUserAccount());
            cv.put("fromNickName", message.getFromNickName());
            cv.put("toUserId", message.getToUserId());
            cv.put("toUserAccount", message.getToUserAccount());
            cv.put("toNickName", message.getToNickName());
            cv.put("msgType", message.getMsgType());
            cv.put("description", message.getDescription());
            cv.put("status", message.getStatus());
            cv.put("createTime", message.getCreateTime());
            cv.put("travelNoteId", message.getTravelNoteId());
            database.insert("message", null, cv);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Reads all messages, highest id first, and fills five bean fields.
     */
    public  List<Message> queryAllMessage(){
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        // With select *, the cursor indexes below follow the message table's declared column
        // order. Adding or reordering columns in the table definition shifts what positions 1, 8,
        // 9, 11 and 12 read.
        String selectSql="select * from message order by id desc ";
        List<Message> messages=new ArrayList<>();
        try {
            Cursor cursor=database.rawQuery(selectSql, null);
            while (cursor.moveToNext()){
                Message message= new Message();
                message.setId(cursor.getInt(1));
                message.setCreateTime(cursor.getString(11));
                message.setMsgType(cursor.getInt(8));
                message.setDescription(cursor.getString(9));
                message.setTravelNoteId(cursor.getInt(12));
                messages.add(message);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return messages;
    }
    /**
     * id is converted to text for the bound argument; for example, 42 becomes "42".
     */
    public void deleteMessage(int id) {
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.delete("message", "id=?", new String[]{id+""});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            closeDB();
        }
    }

    /**
     * Clears the message table and returns true only if at least one row was removed. It returns
     * false when the table was empty or when an exception was swallowed.
     */
    public boolean deleteMsgAll() {
        boolean deleteSuccess=false;
        if(!database.isOpen()){
            database =dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            int num=database.delete("message", null,null);
            database.setTransactionSuccessful();
            deleteSuccess=num>0;
        } catch (Exception e) {

        }finally {
            database.endTransaction();
            database.close();
        }
        return deleteSuccess;
    }
    /**
     * Accepts a null or already closed connection, so it can run after any method, including the
     * ones that close the connection themselves.
     */
    public void closeDB() {
        if(database!=null&&database.isOpen()){
            database.close();
        }
    }
}
