// Stand-in for the Baidu LBS location SDK's com.baidu.location.BDLocationListener.
package com.baidu.location;

/**
 * 定位结果的接收方
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
