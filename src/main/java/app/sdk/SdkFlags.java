/*
 * Holds one public boolean flag, marked with KeepForSdk for SDK use.
 */
package app.sdk;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public final class SdkFlags {

    @KeepForSdk
    public boolean enabled;
}
