/*
 * Guesses the device's ROM family from system properties and returns one of "sys_miui",
 * "sys_emui", "sys_flyme" or "no_brand". getRomBrand loads build.prop from the system root
 * directory and checks MIUI keys, then EMUI keys. Only if neither is found does it check the
 * display id, which getSystemProperty reads by calling the hidden SystemProperties class through
 * reflection.
 */
package com.share.book.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class RomUtils {
    /**
     * MIUI is tested first, so a file holding both MIUI and EMUI keys reports MIUI. An IOException
     * while opening or loading build.prop is printed and the method returns "no_brand".
     */
    public static String getRomBrand() {
        String brand = "no_brand";
        try {
            Properties properties = new Properties();
            FileInputStream in = new FileInputStream(new File(Environment
                    .getRootDirectory(), "build.prop"));
            properties.load(in);
            in.close();
            boolean miui = properties.getProperty("ro.miui.ui.version.code", null) != null
                    || properties.getProperty("ro.miui.ui.version.name", null) != null
                    || properties.getProperty("ro.miui.internal.storage", null) != null;
            if (miui) {
                brand = "sys_miui";
            } else {
                boolean emui = properties.getProperty("ro.build.hw_emui_api_level", null) != null
                        || properties.getProperty("ro.build.version.emui", null) != null
                        || properties.getProperty("ro.confg.hw_systemversion", null) != null;
                if (emui) {
                    brand = "sys_emui";
                } else {
                    String displayVersion = getDisplayVersion();
                    boolean flyme = displayVersion.toLowerCase().contains("flyme");
                    if (flyme) {
                        brand =  "sys_flyme";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return brand;
    }
    /**
     * SystemProperties.get is static, so invoke ignores the clazz receiver. Any failure, such as
     * the class or method not being found, leaves defaultValue as the result.
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            value = (String) (method.invoke(clazz, propName, defaultValue));
        } catch (Exception e) {
            // fall back to the default value
        }
        return value;
    }
    /**
     * Passes "" as the default, so failures give an empty string rather than null, and getRomBrand
     * can call toLowerCase on the result without a null check.
     */
    public static String getDisplayVersion() {
        return getSystemProperty("ro.build.display.id", "");
    }
}
