/*
 * Serializable item holding content, media and image details, a position, and praise and status
 * values, filled and read through plain accessors with no logic. Position is kept twice, as Double
 * lat and lng and as latStr and lngStr. The setters never derive one form from the other, so a
 * caller must set both to keep them consistent. travelNoteCover is a primitive boolean that starts
 * false, while the other non-string instance fields are boxed and start null.
 */
package bean;

import java.io.Serializable;

public class RecordItem implements Serializable{
	
	/**
	 * Fixed at 1L so instances serialized before a field change still load, with new fields at
	 * their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Held as a plain string; nothing here checks it against any other object.
	 */
	private String travelNoteId;
	private String idFlag;
	private String createTime;
	private String content;
	private Double lat;
	private String latStr;
	private Double lng;
	private String lngStr;
	private Integer praiseTotal;
	/**
	 * The getter uses the is prefix because the field is a primitive boolean.
	 */
	private boolean travelNoteCover;
	private Integer cType;
	private String noteTime;
	private String mediaUrl;
	private String coverPic;
	/**
	 * An Integer here, while Record keeps isPraise as a string, so values moved between them need
	 * conversion.
	 */
	private Integer isPraise;

	private Integer status;
	
	
	
	public boolean isTravelNoteCover() {
		return travelNoteCover;
	}

	public void setTravelNoteCover(boolean travelNoteCover) {
		this.travelNoteCover = travelNoteCover;
	}

	public String getIdFlag() {
		return idFlag;
	}

	public void setIdFlag(String idFlag) {
		this.idFlag = idFlag;
	}
 
	public String getTravelNoteId() {
		return travelNoteId;
	}

	public void setTravelNoteId(String travelNoteId) {
		this.travelNoteId = travelNoteId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNoteTime() {
		return noteTime;
	}

	public void setNoteTime(String noteTime) {
		this.noteTime = noteTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getCoverPic() {
		return coverPic;
	}

	public void setCoverPic(String coverPic) {
		this.coverPic = coverPic;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public String getLngStr() {
		return lngStr;
	}

	public void setLngStr(String lngStr) {
		this.lngStr = lngStr;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public String getLatStr() {
		return latStr;
	}

	public void setLatStr(String latStr) {
		this.latStr = latStr;
	}

	public Integer getPraiseTotal() {
		return praiseTotal;
	}

	public void setPraiseTotal(Integer praiseTotal) {
		this.praiseTotal = praiseTotal;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getcType() {
		return cType;
	}

	public void setcType(Integer cType) {
		this.cType = cType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public Integer getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(Integer imageHeight) {
		this.imageHeight = imageHeight;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}
	/**
	 * Declared after their accessors, which Java allows; both start null until set.
	 */
	private Integer imageHeight;
	private Integer imageWidth;

	public Integer getIsPraise() {
		return isPraise;
	}

	public void setIsPraise(Integer isPraise) {
		this.isPraise = isPraise;
	}

	/**
	 * An Integer, while idFlag is a string; the two are set independently.
	 */
	private Integer pIdFlag;

	public Integer getpIdFlag()
	{
		return pIdFlag;
	}
	public void setpIdFlag(Integer pIdFlag)
	{
		this.pIdFlag=pIdFlag;
	}
}
