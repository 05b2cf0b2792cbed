package bean;

/**
 * A second-level merchant category of a city (categoryCode "001" to "004" have bundled pictures).
 */
public class NearbyBean {

	private String categoryCode;
	private String categoryName;
	private String imgPath;

	public String getCategoryCode() {
		return categoryCode;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public String getImgPath() {
		return imgPath;
	}
}
