/*
 * Hosts the tests as a Cordova activity whose configuration is read from plugin.xml rather than
 * the app's config.xml, so the plug-in's feature entries become the plugin entries Cordova loads;
 * onCreate then opens the launch URL parsed from it.
 */
package com.lorvovik;

import android.os.Bundle;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;

/** The test host: a Cordova app's MainActivity, whose config is the features of plugin.xml. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // The path is relative, so plugin.xml must sit in the directory the tests run from.
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        } catch (Exception e) {
            // A missing or malformed plugin.xml makes activity creation fail instead of leaving
            // Cordova with no plugin entries.
            throw new RuntimeException(e);
        }
        preferences = parser.getPreferences();
        preferences.set("LoadUrlTimeoutValue", 0);
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    PluginManager pluginManager() {
        return appView.getPluginManager();
    }
}
