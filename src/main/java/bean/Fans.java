/*
 * Follow-list user whose fields are only read, apart from status, which setStatus changes in
 * place.
 */
package bean;

/**
 * A follower or followed user; status is 1 or 2.
 */
public class Fans {

	private String account;
	private String headImg;
	private String nickName;
	private String realName;
	private String userCode;
	private int status;

	public String getAccount() {
		return account;
	}
	public String getHeadImg() {
		return headImg;
	}
	public String getNickName() {
		return nickName;
	}
	public String getRealName() {
		return realName;
	}
	public String getUserCode() {
		return userCode;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Lets the follow state be flipped locally without parsing the user again.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
