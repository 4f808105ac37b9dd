package com.zappkit.zappid;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, creates the web view with its plug-ins and
 * loads the page that config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
