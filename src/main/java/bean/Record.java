/*
 * Serializable record holding author, city, travel dates, cover, URL and counter fields, filled
 * through setters and read back through getters with no logic in between. Counters and status are
 * boxed Integers that stay null until set. Flags such as isFav, isPraise and isRanking are
 * strings, while isAttention is an Integer. Because the class implements Serializable, every
 * non-transient instance field is written when an instance is serialized, including isPraise,
 * which is declared midway through the class.
 */
package bean;

import java.io.Serializable;

public class Record implements Serializable{

	/**
	 * Fixed at 1L; if fields change while this stays the same, Java treats older serialized forms
	 * as compatible, so added fields load at their defaults and removed ones are dropped.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String userId;
	private String userCode;
	private String account;
	private String nickName;
	private String travelCityCode;
	private String travelCity;
	private String idFlag;
	private String realName;
	private String travelStartTime;
	private String travelStopTime;
	/**
	 * Boxed Integer, so it can be null; unboxing it into an int while unset throws
	 * NullPointerException.
	 */
	private Integer status;
	private String coverPic;
	private String createTime;
	/**
	 * The four totals are Integers here, unlike the string totals in ReadRecord, so converting
	 * between the two classes needs parsing.
	 */
	private Integer viewTotal;
	private Integer favTotal;
	private Integer evaluateTotal;
	private Integer shareTotal;
	private String isRanking;
	/**
	 * Cost, day count and route are stored as strings with no numeric or format check.
	 */
	private String perCost;
	private String travelDays;
	private String travelLine;
	/**
	 * An Integer flag, while isFav and isPraise are strings, so callers must compare each against
	 * a value of its own type.
	 */
	private Integer isAttention;
	
	/**
	 * Boxed like the other totals and null until set, even though it is declared apart from them.
	 */
	private Integer praiseTotal;
	
	
	private String travelSite;
	
	/**
	 * Stored and returned unchanged; nothing here checks that it is a well-formed URL.
	 */
	private String htmlUrl;
	private String isFav;
	private String headerImg;
	
	public String getTravelLine() {
		return travelLine;
	}
	public void setTravelLine(String travelLine) {
		this.travelLine = travelLine;
	}
	public String getTravelDays() {
		return travelDays;
	}
	public void setTravelDays(String travelDays) {
		this.travelDays = travelDays;
	}
	public String getPerCost() {
		return perCost;
	}
	public void setPerCost(String perCost) {
		this.perCost = perCost;
	}
	public String getTravelSite() {
		return travelSite;
	}
	public void setTravelSite(String travelSite) {
		this.travelSite = travelSite;
	}
	/**
	 * Declared among the accessors but still an ordinary instance field, so it is serialized with
	 * the rest.
	 */
	private String isPraise;
	public String getIsPraise() {
		return isPraise;
	}
	public void setIsPraise(String isPraise) {
		this.isPraise = isPraise;
	}
	public Integer getIsAttention() {
		return isAttention;
	}
	public void setIsAttention(Integer isAttention) {
		this.isAttention = isAttention;
	}
	public String getHeaderImg() {
		return headerImg;
	}
	public void setHeaderImg(String headerImg) {
		this.headerImg = headerImg;
	}
	public String getIsFav() {
		return isFav;
	}
	public void setIsFav(String isFav) {
		this.isFav = isFav;
	}
	public String getIdFlag() {
		return idFlag;
	}
	public void setIdFlag(String idFlag) {
		this.idFlag = idFlag;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	public Integer getPraiseTotal() {
		return praiseTotal;
	}
	public void setPraiseTotal(Integer praiseTotal) {
		this.praiseTotal = praiseTotal;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getHtmlUrl() {
		return htmlUrl;
	}
	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}
	public String getTravelCityCode() {
		return travelCityCode;
	}
	public void setTravelCityCode(String travelCityCode) {
		this.travelCityCode = travelCityCode;
	}
	public String getTravelCity() {
		return travelCity;
	}
	public void setTravelCity(String travelCity) {
		this.travelCity = travelCity;
	}
	public String getTravelStartTime() {
		return travelStartTime;
	}
	public void setTravelStartTime(String travelStartTime) {
		this.travelStartTime = travelStartTime;
	}
	public String getTravelStopTime() {
		return travelStopTime;
	}
	public void setTravelStopTime(String travelStopTime) {
		this.travelStopTime = travelStopTime;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public Integer getViewTotal() {
		return viewTotal;
	}
	public void setViewTotal(Integer viewTotal) {
		this.viewTotal = viewTotal;
	}
	public Integer getFavTotal() {
		return favTotal;
	}
	public void setFavTotal(Integer favTotal) {
		this.favTotal = favTotal;
	}
	public Integer getEvaluateTotal() {
		return evaluateTotal;
	}
	public void setEvaluateTotal(Integer evaluateTotal) {
		this.evaluateTotal = evaluateTotal;
	}
	public Integer getShareTotal() {
		return shareTotal;
	}
	public void setShareTotal(Integer shareTotal) {
		this.shareTotal = shareTotal;
	}
	public String getIsRanking() {
		return isRanking;
	}
	public void setIsRanking(String isRanking) {
		this.isRanking = isRanking;
	}
	/**
	 * Returns the boxed value as is; comparing it with == against another Integer compares
	 * references outside the small cached range, while equals compares values.
	 */
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getCoverPic() {
		return coverPic;
	}
	public void setCoverPic(String coverPic) {
		this.coverPic = coverPic;
	}
}
