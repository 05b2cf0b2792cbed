/*
 * Read-only view of the logged-in user: there are no setters or constructors, so values come only
 * from Gson parsing, and any field missing from the JSON stays null.
 */
package bean;

/**
 * The logged-in user, parsed with Gson from the server's "user" JSON as stored by
 * SharedPreferencesUtils. Every field is a string; counters are digit strings and sex is "0"
 * female, "1" male, "-1" unknown.
 */
public class UserBean {

	private String account;
	private String userCode;
	private String nickName;
	private String realName;
	private String headImg;
	private String sex;
	private String age;
	private String nowCity;
	private String nowCityCode;
	/**
	 * Counters are digit strings, so a caller parses them, e.g. Integer.parseInt("12") gives 12,
	 * and guards null first.
	 */
	private String scoreNum;
	private String fansTotal;
	private String attentionTotal;
	private String commentTotal;
	private String travelNoteTotal;
	private String imgTotal;
	/**
	 * Favourite counts are kept per kind, one string each; a total means adding the parsed values,
	 * e.g. "2" and "3" give 5.
	 */
	private String favHotelTotal;
	private String favFootTotal;
	private String favShoppingTotal;
	private String favViewTotal;
	private String favTravelNoteTotal;

	public String getAccount() {
		return account;
	}
	public String getUserCode() {
		return userCode;
	}
	public String getNickName() {
		return nickName;
	}
	public String getRealName() {
		return realName;
	}
	public String getHeadImg() {
		return headImg;
	}
	public String getSex() {
		return sex;
	}
	public String getAge() {
		return age;
	}
	public String getNowCity() {
		return nowCity;
	}
	public String getNowCityCode() {
		return nowCityCode;
	}
	public String getScoreNum() {
		return scoreNum;
	}
	public String getFansTotal() {
		return fansTotal;
	}
	public String getAttentionTotal() {
		return attentionTotal;
	}
	public String getCommentTotal() {
		return commentTotal;
	}
	public String getTravelNoteTotal() {
		return travelNoteTotal;
	}
	public String getImgTotal() {
		return imgTotal;
	}
	public String getFavHotelTotal() {
		return favHotelTotal;
	}
	public String getFavFootTotal() {
		return favFootTotal;
	}
	public String getFavShoppingTotal() {
		return favShoppingTotal;
	}
	public String getFavViewTotal() {
		return favViewTotal;
	}
	public String getFavTravelNoteTotal() {
		return favTravelNoteTotal;
	}
}
