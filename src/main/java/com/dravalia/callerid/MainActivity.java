package com.dravalia.callerid;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** Uygulamanin giris ekrani: config.xml'deki sayfayi (ve eklentiyi) yukler. */
public class MainActivity extends CordovaActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
