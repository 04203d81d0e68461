package net.talveren.reward.sdk.roottools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks whether the device is rooted by looking for the su binary.
 */
public final class RootDetector {

    public static boolean rootDetected = false;
    private static String logTag = "GreeReward";

    /**
     * Does our rooted device have su installed?
     *
     * @return true if su was found, false otherwise
     */
    public static boolean hasSuBinary() {
        // Every location is checked even after a hit, so each directory holding su is logged;
        // found stays true once any one matches.
        boolean found = false;
        String binaryName = "su";
        List<String> foundPaths = new ArrayList<String>();
        log("Checking for " + binaryName);

        log("Trying second method");
        log("Checking for " + binaryName);

        String[] checkLocations = {"/sbin/", "/system/bin/", "/system/xbin/",
            "/system/sbin", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/",
            "/data/local/xbin/", "/data/local/bin/", "/vendor/bin"
        };
        for (String where : checkLocations) {
            File file = new File(where + binaryName);

            // An existing path whose access is refused counts as not found, because File.exists()
            // returns false instead of throwing.
            if (file.exists()) {
                log(binaryName + " was found here: " + where);
                foundPaths.add(where);
                found = true;
            } else {
                log(binaryName + " was NOT found here: " + where);
            }
        }

        Collections.reverse(foundPaths);
        return found;
    }

    /**
     * Nothing is written anywhere, and a null message is ignored.
     */
    public static void log(String msg) {
        // No log output is written; the message is only checked
        if (msg != null) {
            msg.equals("");
        }
    }

}
