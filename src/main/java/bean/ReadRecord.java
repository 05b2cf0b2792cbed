/*
 * Mutable record whose twenty-four fields are all strings, including counts, times and flags, so
 * it stores whatever text it is given without parsing or checking it. The no-argument constructor
 * leaves every field null, and the setters fill them one by one. Each getter returns the stored
 * value unchanged. Unlike Record, it is not Serializable and keeps its totals as text rather than
 * Integer.
 */
package bean;

public class ReadRecord {

	private String id;
	/**
	 * Held separately from id; nothing here ties the two together or checks that either is set.
	 */
	private String travelNoteId;
	private String title;
	/**
	 * Kept as a string, so ordering by this value is textual unless a caller parses it first; for
	 * example "10" sorts before "9".
	 */
	private String rankingNo;
	private String userId;
	private String userCode;
	private String account;
	private String nickName;
	private String travelCityCode;
	private String travelCity;
	/**
	 * A string rather than a boolean, so whatever text the source supplies is kept as is; the set
	 * of allowed values is not fixed here.
	 */
	private String isFav;
	private String headerImg;
	private String idFlag;
	private String realName;
	/**
	 * Start and stop times are plain strings with no format enforced and no check that the stop
	 * time follows the start time.
	 */
	private String travelStartTime;
	private String travelStopTime;
	private String status;
	private String coverPic;
	private String createTime;
	/**
	 * The four totals are strings; a caller doing arithmetic must parse them and handle null or
	 * non-numeric text itself.
	 */
	private String viewTotal;
	private String favTotal;
	private String evaluateTotal;
	private String shareTotal;
	private String isRanking;
	
		/**
		 * Explicit empty constructor; every field starts null until its setter is called.
		 */
		public ReadRecord(){}

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getTravelNoteId() {
			return travelNoteId;
		}
		public void setTravelNoteId(String travelNoteId) {
			this.travelNoteId = travelNoteId;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		
		
		public String getRankingNo() {
			return rankingNo;
		}
		public void setRankingNo(String rankingNo) {
			this.rankingNo = rankingNo;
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
		
		public String getIsFav() {
			return isFav;
		}
		public void setIsFav(String isFav) {
			this.isFav = isFav;
		}
		public String getHeaderImg() {
			return headerImg;
		}
		public void setHeaderImg(String headerImg) {
			this.headerImg = headerImg;
		}
		public String getIdFlag() {
			return idFlag;
		}
		public void setIdFlag(String idFlag) {
			this.idFlag = idFlag;
		}
		public String getRealName() {
			return realName;
		}
		public void setRealName(String realName) {
			this.realName = realName;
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
		public String getViewTotal() {
			return viewTotal;
		}
		public void setViewTotal(String viewTotal) {
			this.viewTotal = viewTotal;
		}
		public String getFavTotal() {
			return favTotal;
		}
		public void setFavTotal(String favTotal) {
			this.favTotal = favTotal;
		}
		public String getEvaluateTotal() {
			return evaluateTotal;
		}
		public void setEvaluateTotal(String evaluateTotal) {
			this.evaluateTotal = evaluateTotal;
		}
		public String getShareTotal() {
			return shareTotal;
		}
		public void setShareTotal(String shareTotal) {
			this.shareTotal = shareTotal;
		}
		/**
		 * isRanking is text like isFav, so callers compare it against whatever string values the
		 * data uses.
		 */
		public String getIsRanking() {
			return isRanking;
		}
		public void setIsRanking(String isRanking) {
			this.isRanking = isRanking;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getCoverPic() {
			return coverPic;
		}
		public void setCoverPic(String coverPic) {
			this.coverPic = coverPic;
		}
}
