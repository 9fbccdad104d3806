/*
 * Holds eight nullable strings for one postal and contact address, each with a getter and setter
 * that check nothing. copy overwrites all eight from another instance, so an owner can update its
 * embedded address in place.
 */
package ime.relation.entity;

import javax.persistence.Embeddable;

/**
 * An address embedded in its owner's table; Person maps it twice under HA_ and WA_ columns.
 */
@Embeddable
public class Address {
	/**
	 * No field has a mapping annotation, so column names and lengths come from JPA defaults or
	 * from the owner's overrides, such as the HA_ and WA_ prefixes.
	 */
	private String city;
	private String province;
	private String country;
	private String postAddress;
	private String postcode;
	private String phoneNo;
	private String email;
	private String fax;

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getPostAddress() {
		return postAddress;
	}
	public void setPostAddress(String postAddress) {
		this.postAddress = postAddress;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}

	// Makes every field equal to the given address's, nulls included. address must not be null.
	public void copy(Address address){
		this.setCity(address.getCity());
		this.setProvince(address.getProvince());
		this.setCountry(address.getCountry());
		this.setPostAddress(address.getPostAddress());
		this.setPostcode(address.getPostcode());
		this.setPhoneNo(address.getPhoneNo());
		this.setEmail(address.getEmail());
		this.setFax(address.getFax());
	}
}
