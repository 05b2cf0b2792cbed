/*
 * Serializable city record filled in two ways: the no-argument constructor plus setters for the
 * coded map city, or the three-argument constructor for a picker entry, which leaves the code null
 * and every coordinate at 0.0.
 */
package bean;

import java.io.Serializable;

/**
 * A city: code and name with its centre and bounding box (tblCityMap), or a first letter and
 * province for the picker's list.
 */
public class CityModel implements Serializable {

	/**
	 * Fixed so Java serialization does not derive the id from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private String cityCode;
	private String cityName;
	private String cityLetter;
	private String cityProvince;
	/**
	 * Centre point of the city; all six coordinates stay 0.0 until set.
	 */
	private double center_lat;
	private double center_lng;
	/**
	 * max and min pairs give the corners of the bounding box, so a point lies inside when it sits
	 * between min_lat and max_lat and between min_lng and max_lng.
	 */
	private double max_lat;
	private double max_lng;
	private double min_lat;
	private double min_lng;

	public CityModel() {
	}

	/**
	 * Argument order differs from field order: new CityModel("B", name, province) puts "B" in
	 * cityLetter.
	 */
	public CityModel(String cityLetter, String cityName, String cityProvince) {
		this.cityLetter = cityLetter;
		this.cityName = cityName;
		this.cityProvince = cityProvince;
	}

	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCityLetter() {
		return cityLetter;
	}
	public void setCityLetter(String cityLetter) {
		this.cityLetter = cityLetter;
	}
	public String getCityProvince() {
		return cityProvince;
	}
	public void setCityProvince(String cityProvince) {
		this.cityProvince = cityProvince;
	}
	public double getCenter_lat() {
		return center_lat;
	}
	public void setCenter_lat(double center_lat) {
		this.center_lat = center_lat;
	}
	public double getCenter_lng() {
		return center_lng;
	}
	public void setCenter_lng(double center_lng) {
		this.center_lng = center_lng;
	}
	public double getMax_lat() {
		return max_lat;
	}
	public void setMax_lat(double max_lat) {
		this.max_lat = max_lat;
	}
	public double getMax_lng() {
		return max_lng;
	}
	public void setMax_lng(double max_lng) {
		this.max_lng = max_lng;
	}
	public double getMin_lat() {
		return min_lat;
	}
	public void setMin_lat(double min_lat) {
		this.min_lat = min_lat;
	}
	public double getMin_lng() {
		return min_lng;
	}
	public void setMin_lng(double min_lng) {
		this.min_lng = min_lng;
	}
}
