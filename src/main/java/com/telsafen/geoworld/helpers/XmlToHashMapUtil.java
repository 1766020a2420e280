package com.telsafen.geoworld.helpers;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the R.xml maps. Each map resource has the form
 * <map><entry key="KEY">VALUE</entry>...</map>.
 */
public class XmlToHashMapUtil {

    /**
     * The entries of the map resource in file order. A resource that cannot be read gives the
     * entries read so far.
     */
    public static Map<String, String> getHashMapResource(Context context, int xmlResourceId) {
        Map<String, String> map = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    String key = parser.getAttributeValue(null, "key");
                    String value = parser.nextText();
                    map.put(key, value);
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return map;
    }

    /**
     * The first key whose value equals the given value, or null if there is none.
     */
    public static String getKeyFromValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
