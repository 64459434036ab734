/*
 * Reads the "print" object of the config.json asset into a ReadBean. readAsset loads the whole
 * file as UTF-8 text. readConfig then takes powerType, braut, the gpio number array and serialPort
 * from that object. Any read or parse failure becomes an unchecked IllegalStateException, so
 * callers never handle a checked exception.
 */
package com.velmetia.libutils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the terminal's settings from the app's asset config.json.
 */
public class ConfigUtils {

    /** The settings file ships with the app, so failing to read it is a packaging fault. */
    public static ReadBean readConfig(Context context) {
        try {
            // A missing "print" object or any missing or mistyped key throws JSONException, which
            // is caught below.
            JSONObject print = new JSONObject(readAsset(context, "config.json")).getJSONObject("print");
            JSONArray gpioArray = print.getJSONArray("gpio");
            List<Integer> gpio = new ArrayList<Integer>();
            // gpio keeps the array's order; an empty array gives an empty list.
            for (int i = 0; i < gpioArray.length(); i++)
                gpio.add(gpioArray.getInt(i));
            return new ReadBean(new ReadBean.PrintBean(print.getString("powerType"), print.getInt("braut"),
                    gpio, print.getString("serialPort")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("config.json is missing or invalid", e);
        }
    }

    private static String readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // With a non-empty buffer, read returns at least one byte or -1 at end of stream, so
            // the loop ends only at the end of the asset.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 1024-byte reads is still decoded whole.
            return out.toString("UTF-8");
        } finally {
            // The finally block closes the asset even when a read throws.
            in.close();
        }
    }
}
