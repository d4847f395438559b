package ru.brivoria.mecr_pos_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import ru.telrotor.cashbox.core.FiscalCoreService;
import ru.telrotor.cashbox.core.fiscal.aidl.service.ICashboxAidlInterface12;
import ru.telrotor.cashbox.sdk12.CashboxCoreService;

/**
 * Puts the fiscal-core stand-in on the Robolectric device as Android would have it: package
 * ru.telrotor.cashbox.core with the given versionName, one service for the AIDL action, and the
 * binders that bindService hands out (Robolectric neither creates services on startService/bindService
 * nor resolves other packages' services, so the stand-in and the app's CashboxCoreService are created here).
 */
public class FiscalCoreStandIn {

    /**
     * versionName becomes the installed package's versionName; with registered true the core is
     * registered before anything binds to it.
     */
    public static FiscalCoreService register(String versionName, boolean registered) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo core = new PackageInfo();
        core.packageName = FiscalCoreService.PACKAGE;
        core.versionName = versionName;
        core.applicationInfo = new ApplicationInfo();
        core.applicationInfo.packageName = FiscalCoreService.PACKAGE;
        pm.installPackage(core);
        ComponentName coreName = new ComponentName(FiscalCoreService.PACKAGE, FiscalCoreService.class.getName());
        pm.addServiceIfNotPresent(coreName);
        pm.addIntentFilterForService(coreName, new IntentFilter(CashboxCoreService.ACTION_AIDL));

        // The service is created directly because Robolectric would not start it on bind.
        FiscalCoreService standIn = Robolectric.buildService(FiscalCoreService.class).create().get();
        Intent toCore = new Intent(CashboxCoreService.ACTION_AIDL).setComponent(coreName);
        IBinder coreBinder = standIn.onBind(toCore);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toCore, coreName, coreBinder);
        if (registered) {
            // Registration goes through the same AIDL interface the app uses; an empty answer
            // means success, anything else is thrown as the error text.
            String answer = ICashboxAidlInterface12.Stub.asInterface(coreBinder).processRegister(
                    "{\"orgName\":\"ООО Ромашка\",\"orgInn\":\"7701234567\",\"rnm\":\"0000000001012345\",\"orgTaxSystem\":63,\"workMode\":0}");
            if (!answer.isEmpty()) throw new IllegalStateException(answer);
        }

        Intent toSdk = new Intent(app, CashboxCoreService.class);
        CashboxCoreService sdk = Robolectric.buildService(CashboxCoreService.class, toSdk).create().get();
        // The app's own SDK service is created and bound the same way, with an explicit intent to
        // its class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toSdk,
                new ComponentName(app, CashboxCoreService.class), sdk.onBind(toSdk));
        // Returned so tests can change fields such as естьБумага and read документы.
        return standIn;
    }
}
