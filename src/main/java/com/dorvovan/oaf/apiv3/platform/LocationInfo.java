/*
 * Holds one location result as plain mutable fields, with a getter and setter for each. It carries
 * coordinates, an int type, a code, and address parts from province and city down to district,
 * name and POI name. It is the value handed to LocationCallback.onLocation.
 */
package com.dorvovan.oaf.apiv3.platform;

public class LocationInfo {
	
	/**
	 * A primitive int, so an unset type reads as 0 rather than null.
	 */
	private int    type;
	private String address;
	private String city;
	private String district;
	private String province;
	private String name;
	/**
	 * The coordinates are primitive doubles, so unset ones read as 0.0 rather than null.
	 */
	private double latitude;
	private double longitude;
	private String poiName;
	private String code;
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getDistrict() {
		return district;
	}
	
	public void setDistrict(String district) {
		this.district = district;
	}
	
	public String getProvince() {
		return province;
	}
	
	public void setProvince(String province) {
		this.province = province;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public String getPoiName() { return poiName; }
	
	public void setPoiName(String poiName) { this.poiName = poiName; }
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
}
