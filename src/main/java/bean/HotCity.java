package bean;

/**
 * A hot destination: a two-letter cCode is a country, anything else a city code.
 */
public class HotCity {

	private String cCode;
	private String cName;
	private String description;
	private String imgPath;

	public String getcCode() {
		return cCode;
	}
	public String getcName() {
		return cName;
	}
	public String getDescription() {
		return description;
	}
	public String getImgPath() {
		return imgPath;
	}
}
