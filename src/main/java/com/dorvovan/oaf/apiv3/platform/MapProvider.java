/*
 * Enumerates the two map providers that callers can select.
 */
package com.dorvovan.oaf.apiv3.platform;

public enum MapProvider {
	
	/**
	 * 高德地图
	 */
	MAP_AMAP,
	
	/**
	 * 百度地图
	 */
	MAP_BAIDU
}
