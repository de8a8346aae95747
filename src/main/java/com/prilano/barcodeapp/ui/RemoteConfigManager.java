/*
 * Wraps Firebase Remote Config in a process-wide singleton that serves typed feature flags and
 * rating settings to the UI. fetchConfig has to run first. It registers in-app defaults, sets a
 * 12-hour minimum fetch interval, and starts a fetch-and-activate whose outcome goes to
 * ConfigFetchCallback. Until fetchConfig runs, remoteConfig is null and each getter that reads it
 * returns its own hard-coded value instead. Those getters also swallow any Throwable from the
 * lookup and return the same hard-coded value, so callers never see an exception.
 */
package com.prilano.barcodeapp.ui;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class RemoteConfigManager {

    /**
     * Created eagerly when the class loads, and getInstance always returns this object, so all
     * callers share initialized and remoteConfig.
     */
    private static RemoteConfigManager instance = new RemoteConfigManager();

    FirebaseRemoteConfig remoteConfig;
    /**
     * Set only after fetchConfig has registered its completion listener; once true, later
     * fetchConfig calls return immediately and their callback is never invoked.
     */
    boolean initialized = false;
    HashMap<String, Object> defaults;

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    public interface ConfigFetchCallback {
        void onFetchComplete(boolean success);
    }

    public boolean shouldShowRateAppStart() {
        try {
            if (remoteConfig != null) {
                // Firebase returns the activated fetched value when one exists, otherwise the
                // value placed in defaults by fetchConfig.
                return remoteConfig.getBoolean("show_rate_appstart");
            }
        } catch (Throwable e) {

        }
        // Fallback when remoteConfig is null is the in-app default registered in fetchConfig.
        return false;
    }

    public boolean shouldShowRateResultBack() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_rate_result_back");
            }
        } catch (Throwable e) {

        }
        return false;
    }

    public boolean shouldShowProductSearch() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("product_action_product_search_2");
            }
        } catch (Throwable e) {

        }
        return true;
    }

    public long getRateLimit() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getLong("rate_limit");
            }
        } catch (Throwable e) {

        }
        return 4;
    }

    public boolean isFeatureDisabled() {
        return false;
    }

    public String getExperimentId() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getString("experiment_id");
            }
        } catch (Throwable e) {

        }
        return "";
    }

    public int getRateCount() {
        try {
            if (remoteConfig != null) {
                // The long is narrowed with a plain cast, so a remote value outside int range
                // wraps instead of clamping.
                return (int) remoteConfig.getLong("rate_count");
            }
        } catch (Throwable e) {

        }
        return -1;
    }
    public int getRateFrequency() {
        try {
            if (remoteConfig != null) {
                return (int) remoteConfig.getLong("rate_frequency");
            }
        } catch (Throwable e) {

        }
        return -1;
    }

    /**
     * Both values are read afresh on each call. With the registered defaults (-1, -1) the result
     * is false; with rate_count 3 and rate_frequency 5 from the server it is true. Any zero or
     * negative value keeps it false.
     */
    public boolean isRateReady() {
        return getRateCount() > 0 && getRateFrequency() > 0;
    }

    public void fetchConfig(final ConfigFetchCallback callback) {
        try {
            // The flag is set only at the end of the try block, so an exception before that point
            // leaves it false and the next call repeats the whole setup.
            if (initialized) {
                return;
            }
            // These keys and values become what the getters return until a fetched value is
            // activated.
            defaults = new HashMap<String, Object>() {
                {
                    put("show_rate_appstart", false);
                    put("show_rate_result_back", false);
                    put("product_action_product_search_2", false);


                    put("rate_limit", 4);
                    put("experiment_id", "");
                    put("rate_count", -1);
                    put("rate_frequency", -1);
                    put("show_interstitial", false);
                    put("show_copy_clipboard_button", true);
                    put("b_url_inf", false);

                    put("product_amazon_json", "");
                    put("product_ebay_json", "");
                }
            };
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // 12*60*60 = 43200 seconds, so fetchAndActivate reuses cached values younger than 12
            // hours instead of contacting the server again.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(12*60*60)
                    .build();
            // The settings and defaults calls are asynchronous and are not awaited before the
            // fetch starts.
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(defaults);
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            // A Throwable from the callback is swallowed here and cannot propagate
                            // out of the listener.
                            try {
                                if (task.isSuccessful()) {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.onFetchComplete(true);
                                } else {
                                    if (callback == null) {
                                        return;
                                    }
                                    callback.onFetchComplete(false);
                                }
                            } catch (Throwable e) {

                            }
                        }
                    });
            // Reached as soon as the listener is registered, before the fetch finishes, so a call
            // made while the fetch is still running already returns early.
            initialized = true;
        } catch (Throwable e) {

        }
    }

    public boolean isUrlInfoEnabled() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("b_url_inf");
            }
        } catch (Throwable e) {

        }
        return false;
    }

    public String getEbayJson() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getString("product_ebay_json");
            }
        } catch (Throwable e) {

        }
        return "";
    }

    public String getAmazonJson() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getString("product_amazon_json");
            }
        } catch (Throwable e) {

        }
        return "";
    }

    public boolean shouldShowCopyClipboardButton() {
        try {
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("show_copy_clipboard_button");
            }
        } catch (Throwable e) {

        }
        return false;
    }
}
