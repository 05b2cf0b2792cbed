/*
 * Mutable holder for two string fields, an attribute name and a serve name, each read and written
 * through plain accessors.
 */
package bean;

public class MerchantServe {
	
	private String attributeName;
	private String serveName;
	
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getServeName() {
		return serveName;
	}
	public void setServeName(String serveName) {
		this.serveName = serveName;
	}
}
