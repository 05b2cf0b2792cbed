// Stand-in for the WISPr hotspot sign-in SDK's client: plain. It knows a fixed set of partner
// SSIDs (below; the app's rate.db, table hotspot_rate, lists the same ones) and signs in to one
// when Android's WifiManager reports it connected. The sign-in is kept by this instance until
// logoff(); nothing goes over the network. Calls may block (the app runs login, logoff, update
// and probe on a worker).
package com.wifi.newbridgenet.wispr.impl;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.wifi.newbridgenet.wispr.Roamings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AuthWiFi implements Roamings {

    // Partner SSIDs and their Wi-Fi keys (null: open network, or the user types the key).
    private static final String[][] PARTNER_SSIDS = {
            {"TT-WiFi", null},
            {"TT-WiFi-HK", null},
            {"TT-WiFi-Secure", "tt12345678"},
    };

    // Version of the partner configuration; update() never downloads a newer one.
    private static final String PACKAGE_VERSION = "1000";

    private final Context mContext;
    private String mProfileId;
    private String mStoragePath;
    private String mUpdateServer;
    // The SSID signed in to, and when (ms); null when signed off.
    private String mLoginSSID;
    private long mLoginTime;

    public AuthWiFi(Context context) {
        mContext = context;
    }

    public void initialize() {
    }

    public void release() {
        mLoginSSID = null;
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public void setStoragePath(String path) {
        mStoragePath = path;
    }

    public void setUpdateServer(String url) {
        mUpdateServer = url;
    }

    /** 1 for a partner SSID (unquoted), else 0. */
    public int isWISPrSSID(String ssid) {
        return partner(ssid) != null ? 1 : 0;
    }

    /** The Wi-Fi key of a partner SSID, or null to ask the user. */
    public String getSecureKey(String ssid) {
        String[] partner = partner(ssid);
        return partner != null ? partner[1] : null;
    }

    /** 0 = signed in; -1 = no user or password, or not connected to that partner SSID. */
    public int login(String ssid, String user, String pwd) {
        if (user == null || user.length() == 0 || pwd == null || pwd.length() == 0) {
            return -1;
        }
        String current = connectedSSID();
        if (partner(current) == null || !current.equals(ssid)) {
            return -1;
        }
        mLoginSSID = current;
        mLoginTime = System.currentTimeMillis();
        return 0;
    }

    /** 0 = signed off; -1 = not signed in. */
    public int logoff() {
        if (mLoginSSID == null) {
            return -1;
        }
        mLoginSSID = null;
        return 0;
    }

    /** 0 = done, nothing newer to download. */
    public int update(int checkType, int curVersion, int force) {
        return 0;
    }

    public String getPackageVersion() {
        return PACKAGE_VERSION;
    }

    /** The downloaded file's name: none, update() downloads nothing. */
    public String getDownloadFile() {
        return null;
    }

    /** Writes the sign-in (SSID and time) to the file: 0 = written, -1 = not signed in or I/O error. */
    public int WriteLoginResult(String file) {
        if (mLoginSSID == null) {
            return -1;
        }
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(mLoginSSID + "\n" + mLoginTime + "\n");
            writer.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Takes over a sign-in written by WriteLoginResult: 0 = valid (same SSID as ssid, at most
     * maxValidSeconds old); -1 = unreadable, another SSID or too old.
     */
    public int ReadLoginResult(String file, String ssid, int maxValidSeconds) {
        String savedSSID;
        long savedTime;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File(file)));
            savedSSID = reader.readLine();
            savedTime = Long.parseLong(reader.readLine());
            reader.close();
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
        if (savedSSID == null || !savedSSID.equals(ssid)
                || System.currentTimeMillis() - savedTime > maxValidSeconds * 1000L) {
            return -1;
        }
        mLoginSSID = savedSSID;
        mLoginTime = savedTime;
        return 0;
    }

    /** 1 = signed in on the connected partner SSID (online); 0 = not signed in there. */
    public int StartProbeNetwork(String url, String expected) {
        if (mLoginSSID != null && mLoginSSID.equals(connectedSSID())) {
            return 1;
        }
        return 0;
    }

    private static String[] partner(String ssid) {
        if (ssid == null) {
            return null;
        }
        for (String[] partner : PARTNER_SSIDS) {
            if (partner[0].equals(ssid)) {
                return partner;
            }
        }
        return null;
    }

    // The SSID WifiManager reports connected (supplicant COMPLETED), unquoted; null otherwise.
    private String connectedSSID() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
