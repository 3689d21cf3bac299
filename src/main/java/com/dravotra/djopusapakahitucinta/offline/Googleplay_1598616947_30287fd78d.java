package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1598616947_30287fd78d {

    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1598616947_30287fd78d_sublink);

        if (MarketLauncher.isAmazonStore()) {

            String id = MarketLauncher.getAppId(sublink);

            // If no app id can be extracted, a toast is shown instead of opening a link.
            if (id.length() > 0) {
                MarketLauncher.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);

            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketLauncher.usesCustomStore()) {

            String id = MarketLauncher.getCustomStoreLink(context, sublink);

            // A null or empty custom link does nothing, and no toast is shown.
            if (id != null && !id.equals("")) {
                MarketLauncher.openLink(context, id, id);
            }

        } else {

            String prefix;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                prefix = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                prefix = "https://play.google.com/store/apps/";
            } else {
                prefix = "http://play.google.com/store/";
            }

            MarketLauncher.openLink(context, "market://" + sublink, prefix + sublink);
        }

    }

}
