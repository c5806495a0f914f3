/*
 * Opens the store page named by the store_sublink string resource. StoreLinks decides between
 * Amazon, Windows and Google Play, and openMarketLink is given a store URI and a web URL for that
 * store.
 */
package com.talvotro.roro;

import android.content.Context;
import android.widget.Toast;

public class StoreLinkAction {

	public void runIntent (Context context){

		Context appContext = context.getApplicationContext();
		String URL_TO_OPEN = appContext.getResources().getString(R.string.store_sublink);

		if (StoreLinks.isAmazon()){
			String amazonID = StoreLinks.getAmazonAppId(URL_TO_OPEN);
			if(amazonID.length()>0)
				//Handling Amazon store deep linking
				StoreLinks.openMarketLink(context, "amzn://apps/" + amazonID, "http://www.amazon.com/gp/mas/dl/" + amazonID);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (StoreLinks.isWindows()){
			String windowsAppID= StoreLinks.getWindowsAppId(context, URL_TO_OPEN);
			// A null or empty Windows ID opens nothing and, unlike the Amazon branch, shows no
			// toast.
			if (windowsAppID!=null && !windowsAppID.equals("") ){
				StoreLinks.openMarketLink(context, windowsAppID, windowsAppID);
			}
		}else{
			//Handling Google store deep linking
			String fullMarketURI = "market://" + URL_TO_OPEN;
			String fullAppUrl = "http://play.google.com/store/";
			if (URL_TO_OPEN.startsWith("details?") || URL_TO_OPEN.startsWith("developer?")){
				fullAppUrl+="apps/";
			}
			else if (URL_TO_OPEN.startsWith("dev?")){
				fullAppUrl = "https://play.google.com/store/apps/";
			}
			fullAppUrl+= URL_TO_OPEN;
			StoreLinks.openMarketLink(context, fullMarketURI, fullAppUrl);
		}
	}
}
