/*
 * Static checks that each read one source (device files, the /proc/tty/drivers list, Build
 * constants, three telephony identifiers, the supported ABIs and a list of installed packages) and
 * return true when it matches a known emulator mark. The checks share no state and may be called
 * in any order. A missing file, an absent telephony service or a refused phone permission gives
 * false, never an exception. Callers decide how to combine the results.
 */
package com.rallenor.ttaby.mi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

/**
 * Emulator checks. Each reads one part of the device and reports true when that part is an
 * emulator's.
 */
public class AntiEmulator {

    private static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};

    private static final String[] EMULATOR_FILES = {"/dev/socket/qemud", "/dev/qemu_pipe",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so",
            "/dev/socket/genyd", "/dev/socket/baseband_genyd"};

    private static final String[] SIMULATOR_PACKAGES = {"com.bluestacks.home",
            "com.bluestacks.settings", "com.bignox.app", "com.mumu.launcher",
            "com.ldmnq.launcher3", "com.microvirt.launcher", "com.genymotion.superuser",
            "com.genymotion.systempatcher"};

    public static boolean checkQEmuDriverFile() {
        try {
            // Reads the whole driver list as text in the default charset. A missing or unreadable
            // file lands in the catch and counts as not an emulator.
            return new String(Files.readAllBytes(new File("/proc/tty/drivers").toPath())).contains("goldfish");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * EMULATOR_FILES also holds both PIPES paths, so whenever checkPipes is true this is true as
     * well.
     */
    public static boolean CheckEmulatorFiles() {
        return anyExists(EMULATOR_FILES);
    }

    public static boolean checkPipes() {
        return anyExists(PIPES);
    }

    private static boolean anyExists(String[] paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean CheckEmulatorBuild(Context context) {
        // Any single clause is enough. BRAND and DEVICE count only together, so a real device
        // whose brand alone starts with "generic" passes.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion") || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    public static boolean CheckDeviceIDS(Context context) {
        String id = telephony(context, 0);
        // matches needs the whole id to be zeros, and at least one: "000000000000000" gives true,
        // "" and "0001" give false, and null gives false.
        return id != null && id.matches("0+");
    }

    public static boolean CheckImsiIDS(Context context) {
        // Calling equals on the literal keeps a null subscriber id from throwing, so null gives
        // false.
        return "310260000000000".equals(telephony(context, 1));
    }

    public static boolean CheckPhoneNumber(Context context) {
        String number = telephony(context, 2);
        // A prefix test, so "15555215554" gives true.
        return number != null && number.startsWith("155552155");
    }

    /** Reads the device id (0), subscriber id (1) or line-1 number (2); null where refused. */
    private static String telephony(Context context, int which) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A context without a telephony service yields null, which each caller treats as not an
        // emulator.
        if (manager == null) {
            return null;
        }
        try {
            return which == 0 ? manager.getDeviceId() : which == 1 ? manager.getSubscriberId() : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean CheckCpu() {
        for (String abi : Build.SUPPORTED_ABIS) {
            // The prefix covers both "x86" and "x86_64". One such entry anywhere in the list is
            // enough.
            if (abi.startsWith("x86")) {
                return true;
            }
        }
        return false;
    }

    public static boolean CheckSimulator(Context context) {
        PackageManager manager = context.getPackageManager();
        for (String name : SIMULATOR_PACKAGES) {
            try {
                // Throws NameNotFoundException when the package is absent. The first package found
                // ends the loop with true.
                manager.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
