/*
 * Wraps the platform WifiManager to turn Wi-Fi on, read connection details, look for an SSID in
 * scan results, join an open network and hold a Wi-Fi lock. The constructor caches the current
 * connection info; getNetWorkID and getSSID refresh that cache, while getMac reads whatever it
 * last held. createWifiLock must run before acquiredWifiLock or releaseWifiLock, since the lock
 * field starts null.
 */
package com.dralera.zgwifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiAdmin {
    WifiManager.WifiLock mWifiLock;
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private List<ScanResult> mWifiList;
    private List<WifiConfiguration> mWifiConfigurations;
    public String mAllSSID;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public String getMac() {
        return mWifiInfo.getMacAddress();
    }

    public int getState() {
        return mWifiManager.getWifiState();
    }

    public int getNetWorkID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return mWifiInfo.getNetworkId();
    }

    public String getSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return mWifiInfo.getSSID();
    }

    /**
     * startScan only requests a scan, so the list read next holds whatever results the manager
     * already has. mAllSSID gets each SSID plus two spaces and stops after a match, so on success
     * it ends with the wanted SSID; matching is exact against unquoted scan SSIDs.
     */
    public boolean ScanWifi(String ssid) {
        mWifiManager.startScan();
        mWifiList = mWifiManager.getScanResults();
        mWifiConfigurations = mWifiManager.getConfiguredNetworks();
        mAllSSID = "";
        for (int i = 0; i < mWifiList.size(); i++) {
            mAllSSID += mWifiList.get(i).SSID + " " + " ";
            if (ssid.compareTo(mWifiList.get(i).SSID) == 0)
                return true;
        }
        return false;
    }

    public boolean ConnetWifi(String SSID) {

        WifiConfiguration configuration = new WifiConfiguration();
        // Saved configurations keep the SSID in double quotes, so MyNet becomes "MyNet", the same
        // form IsExsits compares.
        configuration.SSID = "\"" + SSID + "\"";

        WifiConfiguration tempConfig = this.IsExsits(SSID);

        // A saved entry for this SSID is dropped first so the network is added again with the
        // settings below.
        if (tempConfig != null) {
            mWifiManager.removeNetwork(tempConfig.networkId);
        }

        // NONE makes this an open network with no password.
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        int netID = mWifiManager.addNetwork(configuration);
        // Passing true disables the other saved networks so this one is chosen.
        mWifiManager.enableNetwork(netID, true);
        mWifiManager.saveConfiguration();

        // addNetwork returns -1 when it fails.
        return netID != -1;

    }

    public void acquiredWifiLock() {
        mWifiLock.acquire();
    }

    public void releaseWifiLock() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public void createWifiLock() {
        mWifiLock = mWifiManager.createWifiLock("wifilock");
    }

    private WifiConfiguration IsExsits(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();
        if (existingConfigs == null) {   // null while Wi-Fi is off
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

}
