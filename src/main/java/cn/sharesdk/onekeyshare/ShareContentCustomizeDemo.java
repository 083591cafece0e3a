/*
 * Implements the share-customization callback with a constructor that ignores its arguments and an
 * onShare that leaves the share parameters unchanged.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
	public ShareContentCustomizeDemo(String Text,String shoturl){
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		
		

	}

}
