package example;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Session;
import com.zalvovan.SdkHost;
import com.zalvovan.fpplugin.FPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start (README: "Start"): Android launches FPActivity under Robolectric with the
 * stand-ins (Unity's view, the hardening SDK, the platform server); then the game's first SDK calls
 * as Unity's C# makes them. It prints what the screen holds and every message sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so the server and permissions are ready before
        // the launch reaches them.
        SdkHost.startServer();
        SdkHost.grantPermissions();
        ActivityController<FPActivity> controller = Robolectric.buildActivity(FPActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        FPActivity activity = controller.get();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " showing " + content.getClass().getName()
                + ", keep screen on " + ((activity.getWindow().getAttributes().flags & 0x80) != 0));

        System.out.println("createSession: " + SdkHost.createSession(activity));
        System.out.println("signIn: " + SdkHost.signIn() + ", player " + Session.getInstance().getPlayerID());
        System.out.println("version " + FPActivity.native_getVersion() + ", free bytes " + FPActivity.native_getAvailableDiskspace(""));
        FPActivity.native_getPlayerProfile();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.screenWidthDp = 780;
        turned.screenHeightDp = 360;
        turned.smallestScreenWidthDp = 360;
        // A landscape configuration (780x360 dp) goes to the running activity, as a turned device
        // would send it.
        controller.configurationChange(turned);
        // Waits only for the first message to Unity; any that arrive after the loop starts are not
        // printed.
        SdkHost.await(() -> !UnityPlayer.sent.isEmpty());
        for (UnityPlayer.Message message : UnityPlayer.sent) {
            System.out.println("to Unity: " + message);
        }
        controller.pause().stop().destroy();
        SdkHost.server.stop();
    }
}
