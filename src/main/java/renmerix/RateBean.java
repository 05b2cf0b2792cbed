package renmerix;

/**
 * One hotspot rate row: the SSID, its price as text (e.g. "5.0"), the billing remark, the country
 * code and the country's Chinese and English names.
 */
public class RateBean {

	private String ssid;
	private String price;
	private String remark;
	private String country;
	private String name_zh;
	private String name_en;

	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getName_zh() {
		return name_zh;
	}
	public void setName_zh(String name_zh) {
		this.name_zh = name_zh;
	}
	public String getName_en() {
		return name_en;
	}
	public void setName_en(String name_en) {
		this.name_en = name_en;
	}
}
