/*
 * Form state for a note being written: every field is text except tag, and each has a setter so
 * the form can store its current input before leaving the screen.
 */
package bean;

/**
 * The create-note form kept in preferences: tag 1 = parked while the gallery is open, otherwise a
 * draft that expires after travelday days.
 */
public class Note {

	private String content;
	private String travelcity;
	private String travelcitycode;
	/**
	 * Held as text, so checking the expiry means parsing it as a whole number of days first.
	 */
	private String travelday;
	private String travelmoney;
	private String travelview;
	/**
	 * An unset tag is 0, so a Note counts as a draft until setTag(1) marks it parked.
	 */
	private int tag;

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTravelcity() {
		return travelcity;
	}
	public void setTravelcity(String travelcity) {
		this.travelcity = travelcity;
	}
	public String getTravelcitycode() {
		return travelcitycode;
	}
	public void setTravelcitycode(String travelcitycode) {
		this.travelcitycode = travelcitycode;
	}
	public String getTravelday() {
		return travelday;
	}
	public void setTravelday(String travelday) {
		this.travelday = travelday;
	}
	public String getTravelmoney() {
		return travelmoney;
	}
	public void setTravelmoney(String travelmoney) {
		this.travelmoney = travelmoney;
	}
	public String getTravelview() {
		return travelview;
	}
	public void setTravelview(String travelview) {
		this.travelview = travelview;
	}
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
}
