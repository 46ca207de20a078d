/*
 * The plugin method get returns the device's current locale as the language code and country code
 * joined by a hyphen, such as "en-US", and logs it.
 */
package com.zenveDex;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

/**
 * @package: com.zenveDex.EUExLocaleLanguage
 */
public class EUExLocaleLanguage extends EUExBase {

    private static final String TAG = "uexDemo";

    public EUExLocaleLanguage(Context context, EBrowserView inParent) {
        super(context, inParent);

    }

    @Override
    protected boolean clean() {
        return true;
    }
    /**
     * When the locale has no country, the result ends with a bare hyphen, as in "en-". The parm
     * argument is not read.
     */
    public String get(String[] parm) {
        Locale locale = mContext.getResources().getConfiguration().locale;
        Log.i(TAG, locale.getLanguage() + "-" + locale.getCountry());
        return locale.getLanguage() + "-" + locale.getCountry();
    }
}
