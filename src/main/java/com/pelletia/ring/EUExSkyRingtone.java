/*
 * Lists the device's ringtones to JavaScript and plays or stops one chosen by title. The
 * constructor starts a silent background load when the shared list is empty and the isLoading flag
 * is clear. getRingtoneList reloads on a new thread and reports every title through
 * ringtoneCallback. play looks the title up in the static list, stops whatever ringtone is playing
 * and starts the match. stop halts the current ringtone. The list and the current ringtone are
 * static, so every instance sees the same state.
 */
package com.pelletia.ring;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

@SuppressWarnings("deprecation")
public class EUExSkyRingtone extends EUExBase {

    /**
     * Shared by every instance; each load fills a new list and then puts it here whole, so play()
     * never reads a list that is being filled.
     */
    private static volatile List<Ringtone> plugRingtones = new ArrayList<Ringtone>();
    /**
     * The ringtone last started by play; it is static, so stop on any instance can halt it.
     */
    private static Ringtone plugRingtone = null;
    /**
     * Set by the constructor before it starts its load thread and cleared when loadRingtone ends,
     * so a second instance built while the list is still empty does not start another startup
     * load.
     */
    private static boolean isLoading = false;

    /**
     * First argument of ringtoneCallback: 0 means the second argument is the JSON array of titles,
     * and 1 means no ringtone could be played.
     */
    private static final int CODE_RINGTONE_LIST = 0;
    private static final int CODE_RINGTONE_NOT_EXIST = 1;
    static final String func_ringtone_callback = "javascript:uexSkyRingtone.ringtoneCallback";
    static final String func_decrypt_callback = "javascript:uexSkyRingtone.decrypt";

    /**
     * Marker put in place of each single quote in titles sent to JavaScript.
     */
    private final String encodeTag = "qjpencode";

    public EUExSkyRingtone(Context context, EBrowserView inParent) {
        super(context, inParent);
        // The startup load passes false, so it fills the list without sending any callback.
        if (plugRingtones.size() == 0 && isLoading == false) {
            isLoading = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    loadRingtone(false);
                }
            }).start();
        }
    }

    @Override
    protected boolean clean() {
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * params is ignored; each call starts a new thread that reloads the list and then reports the
     * titles.
     */
    public void getRingtoneList(String[] params) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadRingtone(true);
            }
        }).start();
    }

    /**
     * Runs on a worker thread; play() uses the previous list until the new one is complete.
     */
    private void loadRingtone(boolean isCallback) {
        List<Ringtone> loaded = new ArrayList<Ringtone>();
        RingtoneManager manager = new RingtoneManager(mContext);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        final int count = cursor.getCount();
        final JSONArray array = new JSONArray();
        String item = null;
        // Titles and ringtones are added at the same index, so array entry i names loaded entry i.
        for (int i = 0; i < count; i++) {
            item = manager.getRingtone(i).getTitle(mContext);
            // single quotes would break the javascript string literal
            if (item.contains("'")) {
                item = item.replaceAll("'",encodeTag);
            }
            array.put(item);
            loaded.add(manager.getRingtone(i));
        }
        cursor.close();
        plugRingtones = loaded;
        if (isCallback) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For titles A and B this builds
                    // javascript:uexSkyRingtone.ringtoneCallback(0,'["A","B"]');
                    String jsCallBack = func_ringtone_callback + "("
                            + CODE_RINGTONE_LIST + ",'" + array.toString()
                            + "');";
                    onCallback(jsCallBack);
                }
            });
        }
        isLoading = false;
    }

    public void play(String[] params) {
        // Exactly one parameter, the title, is required; otherwise code 1 is sent with an empty
        // string.
        if (params == null || params.length != 1 || plugRingtones == null) {
            String jsCallBack = func_ringtone_callback + "("
                    + CODE_RINGTONE_NOT_EXIST + ",'');";
            onCallback(jsCallBack);
            return;
        }
        Ringtone tmp = null;
        for (Ringtone ele : plugRingtones) {
            // The first ringtone whose title equals the argument exactly is chosen, and the search
            // stops there.
            if (ele.getTitle(mContext).equals(params[0])) {
                tmp = ele;
                break;
            }
        }
        if (tmp == null) {
            String jsCallBack = func_ringtone_callback + "("
                    + CODE_RINGTONE_NOT_EXIST + ",'');";
            onCallback(jsCallBack);
            return;
        }
        // Stopping the previous ringtone before swapping it out keeps at most one ringtone playing
        // through this field.
        if (plugRingtone != null && plugRingtone.isPlaying()) {
            plugRingtone.stop();
        }
        plugRingtone = tmp;
        plugRingtone.play();
    }

    public void stop(String[] params) {
        if (plugRingtone != null && plugRingtone.isPlaying()) {
            plugRingtone.stop();
        }
    }

}
