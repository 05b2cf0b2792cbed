/*
 * Merchant record filled by deserialization: only lat and lng have setters, so every other value
 * comes from the JSON. Numeric-looking fields stay strings for the reader to parse, and Gson
 * leaves any field missing from the JSON null, or 0 for numbers, including the three nested lists.
 */
package bean;

import java.io.Serializable;
import java.util.List;

/**
 * A merchant (hotel, restaurant, sight or shop) as the merchant APIs send it, read with Gson.
 * It also travels as JSON in the history table. avgLevel, starLevel and evaluateTotal are
 * numeric strings; firstCategoryCode lowercases to hotel/cate/view/shop; isFav 1 = favourite.
 */
public class Hotel implements Serializable {

	/**
	 * Fixed so serialized hotels stay readable without deriving the id from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String address;
	/**
	 * Text values such as "4.5" must be parsed before any arithmetic or sorting.
	 */
	private String avgLevel;
	private String starLevel;
	private String price;
	private String evaluateTotal;
	private String tel;
	private String description;
	private String coverPic;
	private String cityCode;
	private String cityName;
	private String countryName;
	private String firstCategoryCode;
	private String firstCategoryName;
	private String secondCategoryName;
	private String localName;
	private String localAddress;
	/**
	 * Counts of evaluations per grade; their sum need not match evaluateTotal, which is a separate
	 * string.
	 */
	private int firstEvaluate;
	private int secondEvaluate;
	private int threeEvaluate;
	private int fourEvaluate;
	private int isFav;
	/**
	 * The coordinates are the only values a caller can replace after parsing.
	 */
	private double lat;
	private double lng;
	/**
	 * Each list holds what the API sent for this merchant; a caller checks for null before
	 * iterating.
	 */
	private List<MerchantEvaluate> merchantEvaluateList;
	private List<MerchantImg> merchantImgList;
	private List<MerchantServe> merchantServeList;

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getAddress() {
		return address;
	}
	public String getAvgLevel() {
		return avgLevel;
	}
	public String getStarLevel() {
		return starLevel;
	}
	public String getPrice() {
		return price;
	}
	public String getEvaluateTotal() {
		return evaluateTotal;
	}
	public String getTel() {
		return tel;
	}
	public String getDescription() {
		return description;
	}
	public String getCoverPic() {
		return coverPic;
	}
	public String getCityCode() {
		return cityCode;
	}
	public String getCityName() {
		return cityName;
	}
	public String getCountryName() {
		return countryName;
	}
	public String getFirstCategoryCode() {
		return firstCategoryCode;
	}
	public String getFirstCategoryName() {
		return firstCategoryName;
	}
	public String getSecondCategoryName() {
		return secondCategoryName;
	}
	public String getLocalName() {
		return localName;
	}
	public String getLocalAddress() {
		return localAddress;
	}
	public int getFirstEvaluate() {
		return firstEvaluate;
	}
	public int getSecondEvaluate() {
		return secondEvaluate;
	}
	public int getThreeEvaluate() {
		return threeEvaluate;
	}
	public int getFourEvaluate() {
		return fourEvaluate;
	}
	public int getIsFav() {
		return isFav;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public List<MerchantEvaluate> getMerchantEvaluateList() {
		return merchantEvaluateList;
	}
	public List<MerchantImg> getMerchantImgList() {
		return merchantImgList;
	}
	public List<MerchantServe> getMerchantServeList() {
		return merchantServeList;
	}
}
