// The start of the app on the Robolectric host, not a test of the project (no Test suffix, so
// surefire's default includes skip it): `mvn -B test -Dtest=AppStart`, PBX stand-in up
// (stubs/pbx/netns.sh up). It gives the app what a phone would (HostWifi, HostContacts, HostSyncs),
// launches the manifest's launcher activity, follows the activities it starts (no account: the
// login wizard), runs requested syncs, saves the screen as PNG (target/start.png, or
// -Dappstart.png=<file>) and prints what the screen shows.
package de.obvivex.tksuitees.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        HostWifi.on();
        HostContacts.install();
        HostSyncs.install();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int i = 0; i < 5 && activity.isFinishing(); i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                break;
            System.out.println("AppStart: " + activity.getClass().getSimpleName() + " started " + next);
            activity = launch(next);
        }
        HostSyncs.runPending();
        HostSyncs.idle(500);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("appstart.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: showing " + activity.getClass().getName() + ", " + bitmap.getWidth() + "x"
                + bitmap.getHeight() + " saved as " + png);
        printTexts(decor);
    }

    private static Activity launch(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
        // as Android does: an activity that finishes in onCreate gets no further lifecycle calls
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("AppStart:   " + view.getClass().getSimpleName() + " \"" + shown + "\""
                        + (text.getText().length() > 0 ? "" : " (hint)"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
