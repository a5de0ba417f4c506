/*
 * Declares native root and tampering checks, each answered by the native library that
 * EmisSentryApplication.initLibraries loads with System.loadLibrary. Calling any of them before
 * that load throws UnsatisfiedLinkError. All return boolean except canExecuteSuCommand, which
 * returns an int. The class holds no state; each call goes straight to native code.
 */
package com.beltalia.emissentry.app;

public class RootedDeviceDetector {

    public static native boolean isAccessedSuperuserApk();

    public static native boolean isFoundResetprop();

    public static native boolean isFoundWrongPathPermission();

    public static native boolean isTestBuildDisplay();

    public static native boolean isTestFingerPrint();

    public static native boolean isDetectedTestKeys();

    public static native boolean isFoundDangerousProps();

    public static native boolean isNotFoundReleaseKeys();

    public static native boolean isPermissiveSelinux();

    public static native boolean isSuExists();

    public static native int canExecuteSuCommand();

    public static native boolean isProductRootedGeneric();

    public static native boolean isProductRootedSDK();

    public static native boolean isDetectedDevKeys();

    public static native boolean isFoundSuBinary();

    public static native boolean isFoundBusyboxBinary();

    public static native boolean isFoundXposed();

    public static native boolean isFoundHooks();

    public static native boolean isFoundRootedHardware();


}
