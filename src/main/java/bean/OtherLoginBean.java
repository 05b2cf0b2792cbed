/*
 * Holder for the three strings of a third-party login, each filled and read through its own setter
 * and getter.
 */
package bean;

/**
 * A third-party login: token, uid and type ("100201" = QQ, "100401" = WeChat).
 */
public class OtherLoginBean {

	private String token;
	private String uid;
	private String type;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
