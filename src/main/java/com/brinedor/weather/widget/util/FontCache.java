/*
 * Loads typefaces from the app's assets once per file name and keeps them in a static map shared
 * by all callers.
 */
package com.brinedor.weather.widget.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.brinedor.weather.widget.App;

import java.util.HashMap;
import java.util.Map;

public class FontCache
{
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    private static Typeface loadTypeface(String fontName)
    {
        Typeface typeface = null;
        try
        {
            // The lock covers both the check and the put, so two threads never both create the
            // same typeface. If creation throws, no entry is stored: this call returns null and a
            // later call tries again.
            synchronized (typefaceCache)
            {
                if (!typefaceCache.containsKey(fontName)) {
                    AssetManager am = App.getInstance().getAssets();
                    Typeface t = Typeface.createFromAsset(am, fontName);
                    typefaceCache.put(fontName, t);
                }
                typeface = typefaceCache.get(fontName);
            }
        } catch (Exception e)
        {
            // the asset could not be loaded, so null is returned
        }
        return typeface;
    }

    public static Typeface getDigitalTypeface()
    {
        return loadTypeface("fonts/DS-DIGIB.TTF");
    }
}
