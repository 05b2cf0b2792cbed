package bean;

/**
 * The account and password used to log in to the Wi-Fi portal.
 */
public class User {

	private String userName;
	private String passWord;

	public User(String userName, String passWord) {
		this.userName = userName;
		this.passWord = passWord;
	}

	public String getUserName() {
		return userName;
	}
	public String getPassWord() {
		return passWord;
	}
}
