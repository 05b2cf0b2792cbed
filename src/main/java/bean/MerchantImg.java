package bean;

/**
 * A merchant photo: its stored path and who uploaded it (userType "0" = the image host).
 */
public class MerchantImg {

	private String photoPath;
	private String userType;

	public String getPhotoPath() {
		return photoPath;
	}
	public String getUserType() {
		return userType;
	}
}
