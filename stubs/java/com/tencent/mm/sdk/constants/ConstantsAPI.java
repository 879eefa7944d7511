// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.constants.ConstantsAPI: the command types
// that requests and responses report through getType().
package com.tencent.mm.sdk.constants;

/**
 * 请求/应答的类型
 */
public interface ConstantsAPI {
	int COMMAND_SENDAUTH = 1;
	int COMMAND_SENDMESSAGE_TOWX = 2;
}
