package bean;

/**
 * Holder of six string fields, including a rule code and a score number, stored as text without
 * parsing.
 */
public class Score {
	
	
	/**
	 * No access modifier, so classes in package bean can read and write these fields directly,
	 * bypassing the setters.
	 */
	String receiveLimit;
	String scoreRuleCode;
	/**
	 * Kept as text; a caller adding scores must parse it and handle null.
	 */
	String scoreNum;
	String scoreType;
	String appShow;
	String description;
	public String getReceiveLimit() {
		return receiveLimit;
	}
	public void setReceiveLimit(String receiveLimit) {
		this.receiveLimit = receiveLimit;
	}
	public String getScoreRuleCode() {
		return scoreRuleCode;
	}
	public void setScoreRuleCode(String scoreRuleCode) {
		this.scoreRuleCode = scoreRuleCode;
	}
	public String getScoreNum() {
		return scoreNum;
	}
	public void setScoreNum(String scoreNum) {
		this.scoreNum = scoreNum;
	}
	public String getScoreType() {
		return scoreType;
	}
	public void setScoreType(String scoreType) {
		this.scoreType = scoreType;
	}
	public String getAppShow() {
		return appShow;
	}
	public void setAppShow(String appShow) {
		this.appShow = appShow;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
