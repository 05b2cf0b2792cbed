/*
 * Notification record: sender and receiver as numeric ids and as account and nickname strings,
 * plus type, status, related note and time. Setters exist only for id, type, note id, description
 * and createTime, so the rest come from parsing.
 */
package bean;

/**
 * A notification from messageapi (msgType 1 = new follower, 2 and 3 = about a travel note); the
 * message table mirrors it.
 */
public class Message {

	private int id;
	private int fromUserId;
	private int toUserId;
	private int msgType;
	private int status;
	/**
	 * Meaningful for note-related types; Gson leaves it 0 when the JSON omits it.
	 */
	private int travelNoteId;
	private String fromUserAccount;
	private String fromNickName;
	private String toUserAccount;
	private String toNickName;
	private String description;
	/**
	 * Kept as text, so ordering by time means parsing it.
	 */
	private String createTime;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getFromUserId() {
		return fromUserId;
	}
	public int getToUserId() {
		return toUserId;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public int getStatus() {
		return status;
	}
	public int getTravelNoteId() {
		return travelNoteId;
	}
	public void setTravelNoteId(int travelNoteId) {
		this.travelNoteId = travelNoteId;
	}
	public String getFromUserAccount() {
		return fromUserAccount;
	}
	public String getFromNickName() {
		return fromNickName;
	}
	public String getToUserAccount() {
		return toUserAccount;
	}
	public String getToNickName() {
		return toNickName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
