/*
 * Opens the store page named by a string resource, choosing among three store branches through
 * LinkHelper; each branch hands openMarketLink a primary link and a web fallback.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.widget.Toast;

public class Market133488 {
	
	public void runIntent(Context context)
	{
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market133488_sublink);
		
		if (LinkHelper.isAmazonStore())
		{
			String appId = LinkHelper.extractAppId(sublink);
			// An empty extracted id shows a toast, whereas an empty redirect link below does
			// nothing.
			if (appId.length() > 0)
				LinkHelper.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (LinkHelper.isRedirectStore())
		{
			String redirectLink = LinkHelper.getStoreRedirectLink(context, sublink);
			if (redirectLink != null && !redirectLink.equals(""))
				LinkHelper.openMarketLink(context, redirectLink, redirectLink);
		}
		else
		{
			String fullMarketLink = "market://" + sublink;
			String altLink = "http://play.google.com/store/";			
			// Only details? and developer? sublinks get an apps/ segment in the web fallback; for
			// example "details?id=x" becomes store/apps/details?id=x, while other sublinks are
			// appended directly.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				altLink += "apps/";
			altLink += sublink;
			
			LinkHelper.openMarketLink(context, fullMarketLink, altLink);
		}
   
	}
}
