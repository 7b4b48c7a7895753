/*
 * Looks up the device's advertising id on a background thread and hands the id and the
 * limit-ad-tracking flag to a listener on the UI thread. The background step packs both into a
 * two-slot string array, and the UI step unpacks it.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdIdAsyncTask extends AsyncTask<Context, Void, String[]> {

    public interface OnAdIdCompleteListener {
        void onComplete(String adId, boolean isLimitAdTrackingEnabled);
    }

    private final OnAdIdCompleteListener listener;

    public AdIdAsyncTask(OnAdIdCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(Context... contexts) {
        // Slot 0 holds the id and slot 1 the flag as text. Both stay null if the lookup throws,
        // and parseBoolean(null) then reports false.
        String[] result = new String[2];
        Context context = contexts[0];
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            result[0] = info.getId();
            result[1] = String.valueOf(info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (listener != null) {
            listener.onComplete(result[0], Boolean.parseBoolean(result[1]));
        }
    }
}
