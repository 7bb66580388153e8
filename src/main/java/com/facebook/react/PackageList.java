package com.facebook.react;

import android.app.Application;

import expo.modules.ExpoModulesPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's React packages, as autolinking would list them.
 */
public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackage()));
    }
}
