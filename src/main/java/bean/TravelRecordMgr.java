/*
 * Interface for a manager of TravelRecord objects, with nested enums for the content and publish
 * states that TravelRecord refers to.
 */
package bean;

import java.util.ArrayList;

public interface TravelRecordMgr
{
	/**
	 * Nested enums in an interface are implicitly static, so callers refer to them as
	 * TravelRecordMgr.EContentState.
	 */
	public enum EContentState
	{
		ENotChange,
		EEditing,
		ERemoved
	}
	public enum EPublishState
	{
		EPublishFails,
		ENotReady,
		EPublishing,
		EPublished
	}
	public ArrayList<RecordItem> getAllTravelRecord();
	
	public void addTravelRecord(TravelRecord tr);
	public void removeTravelRecord(int index);
	public void updateTravelRecord(TravelRecord tr);
	public void loadTravelRecordFromDb();
}
