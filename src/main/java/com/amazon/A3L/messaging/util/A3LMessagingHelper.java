/*
 * Resolves runtime configuration: which push platform the device supports, and which listener
 * class in the host app should receive messaging broadcasts. The class name comes from the
 * "com.a3l.clsName" manifest meta-data. It is cached, together with the package name, in
 * A3LMessagingServiceHelper's static fields so that later broadcasts can address that component.
 * Platform availability checks are delegated to the ADM and FCM helpers passed to the constructor.
 */
package com.amazon.A3L.messaging.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;
import com.amazon.A3L.messaging.exception.InvalidConfigException;
import com.amazon.A3L.messaging.exception.PlatformNotSupportedException;

public class A3LMessagingHelper {
    
    private final ADMMessagingHelper admMessagingHelper;
    
    private final FCMMessagingHelper fcmMessagingHelper;
    
    public A3LMessagingHelper(final ADMMessagingHelper admMessagingHelper,
            final FCMMessagingHelper fcmMessagingHelper) {
        this.admMessagingHelper = admMessagingHelper;
        this.fcmMessagingHelper = fcmMessagingHelper;
    }
    
    
    /**
     * Populate the Application Information from Manifest.
     */
    public void populateA3LMessagingServiceClassName(final Context context) {
        
        // Both values live in static fields, so once both are set, later calls skip the
        // PackageManager lookup.
        if(A3LMessagingServiceHelper.getAppPackageName() != null && A3LMessagingServiceHelper.getA3LMessagingServiceClassName() != null){
            return;
        }
        
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = applicationInfo.metaData;
            // A missing meta-data bundle or key is treated as a configuration error. Nothing is
            // cached in that case, so the next call reads the manifest again.
            if (metaData == null || metaData.getString("com.a3l.clsName") == null) {
                throw new InvalidConfigException("A3L class  not found.");
            }
            A3LMessagingServiceHelper.setAppPackageName(context.getPackageName());
            A3LMessagingServiceHelper.setA3LMessagingServiceClassName(metaData.getString("com.a3l.clsName"));
        } catch (final PackageManager.NameNotFoundException e) {
            // A failure to look up the app's own package becomes the same unchecked
            // InvalidConfigException, so callers see a single error type.
            throw new InvalidConfigException(e.getMessage());
        }
    }
    
    
    /**
     * @return a String constant value "ADM_PLATFORM" or "FCM_PLATFORM"; throws if neither is available.
     */
    public String getPlatform(final Context context) {
        
        final boolean isFCM;
        final boolean isADM;
        String platform = null;
        // Both availability checks run before the choice is made, and ADM wins when both report
        // true; a device with both, for example, yields "ADM_PLATFORM".
        isFCM = fcmMessagingHelper.isFCMAvailable(context);
        
        isADM = admMessagingHelper.isADMAvailable(context);
        
        if (isADM) {
            platform = "ADM_PLATFORM";
        } else if (isFCM) {
            platform = "FCM_PLATFORM";
        }else{
            throw new PlatformNotSupportedException("None of the valid platforms available.");
        }
        return platform;
    }
    
    
}
