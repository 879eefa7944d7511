/*
 * Plain data holder for one province or city row; fields start at null or 0 until set, and nothing
 * here checks codes or levels.
 */
package com.jalrito.push.model;

/**
 * 省/市信息
 * <p>
 * One row of CityDBManager's ProvinceDBModelTable: code, parentCode, level, pinying (namePy) and
 * value (name).
 */
public class AddressInfo {
	/**
	 * Set from the code column; getters return exactly what the setters stored, without any lookup
	 * or conversion.
	 */
	private String code;
	private String parentCode;
	private int level;
	private String name;
	private String namePy;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamePy() {
		return namePy;
	}

	public void setNamePy(String namePy) {
		this.namePy = namePy;
	}
}
