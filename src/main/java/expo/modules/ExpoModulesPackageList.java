package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Expo modules and packages, as autolinking would list them.
 */
public class ExpoModulesPackageList {
    public static List<Package> getPackageList() {
        return Arrays.<Package>asList(
            new expo.modules.lecsyncdns.ValratraDnsPackage(),
            new expo.modules.quickactions.QuickActionsPackage(),
            new expo.modules.quickactions.AppIconPackage());
    }

    public static List<Class<? extends Module>> getModulesList() {
        return Arrays.<Class<? extends Module>>asList(
            com.valratra.push.ValratraPushModule.class,
            app.alipay.AlipayModule.class,
            com.valratra.apkupdater.ApkUpdaterModule.class,
            expo.deviceidentity.DeviceIdentityModule.class,
            expo.modules.systemaudio.SystemAudioModule.class,
            rc.RecorderModule.class);
    }
}
