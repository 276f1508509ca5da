// Stand-in for the Baidu map SDK: hands navigation to the Baidu Maps app, which the stand-in
// never has, so it always fails as the SDK does when that app is missing.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {
    private BaiduMapNavigation() {
    }

    public static void openBaiduMapNavi(NaviParaOption option, Context context)
            throws BaiduMapAppNotSupportNaviException {
        throw new BaiduMapAppNotSupportNaviException("Baidu Maps app is not installed");
    }
}
