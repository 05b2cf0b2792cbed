/*
 * Interface declaring operations to add, update, look up, count and remove RecordItem entries and
 * to report whether anything changed.
 */
package bean;

public interface TravelRecord {
/**
 * Interface fields are implicitly public static final, so these are shared constants fixed at zero
 * or null, not per-record state.
 */
public int Id = 0;
public String Title = null;
public String BeginDate = null;
public String OwnerName = null;
public String OwnerId = null;
public String TravelCity = null;
public Boolean isBoardcast = null;
public String CoverImageUrl = null;
public TravelRecordMgr.EContentState State = null;
public void updateRecordItem(RecordItem item);
public void addRecordItem(RecordItem newItem);
public int getRecordItemCount();
public String getRecordItem(int index);
public String getRecordItemById(int rId);
public void removeRecordItem(RecordItem item);
public void removRecordItemById(int id);
public boolean isExist(RecordItem item);
public TravelRecordMgr.EPublishState PublishState = null;
public boolean haveChange();
}
