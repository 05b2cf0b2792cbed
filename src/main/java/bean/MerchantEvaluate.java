package bean;

import java.io.Serializable;

/**
 * One evaluation: a merchant review or a travel note comment. level is numeric text and
 * createTime is yyyy-MM-dd HH:mm:ss.
 */
public class MerchantEvaluate implements Serializable {

	private static final long serialVersionUID = 1L;
	private String account;
	private String title;
	private String content;
	private String level;
	private String createTime;
	private String nickName;
	private String userCode;
	private String headerImg;

	public String getAccount() {
		return account;
	}
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public String getLevel() {
		return level;
	}
	public String getCreateTime() {
		return createTime;
	}
	public String getNickName() {
		return nickName;
	}
	public String getUserCode() {
		return userCode;
	}
	public String getHeaderImg() {
		return headerImg;
	}
	public void setHeaderImg(String headerImg) {
		this.headerImg = headerImg;
	}
}
