// Stand-in for the Baidu LBS location SDK's com.baidu.location.BDLocation: one location fix with
// its address.
package com.baidu.location;

/**
 * 定位结果
 */
public class BDLocation {
	/**
	 * Package-private and immutable here, unlike the SDK's BDLocation, which has a public
	 * constructor and setters.
	 */
	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String country;
	private final String province;
	private final String city;

	BDLocation(int locType, double latitude, double longitude, String country, String province, String city) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.country = country;
		this.province = province;
		this.city = city;
	}

	/**
	 * 定位结果的类型码，61为GPS定位成功
	 */
	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}
}
