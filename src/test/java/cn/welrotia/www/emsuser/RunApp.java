/*
 * main runs the nested Launch class under JUnitCore, prints every failure's trace to stderr, and
 * exits with 0 only if the run succeeded. Launch resolves the launcher activity, follows the chain
 * of started activities through start, and then prints and draws whichever screen ends up on top.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, inside a Robolectric sandbox: the manifest's launcher
 * activity, then each activity it starts in turn; prints the top screen's view tree and renders
 * it to target/screen.png. Robolectric sets up its sandbox only through a JUnit runner, so main()
 * drives JUnitCore on the nested class below (command in README.md).
 */
public final class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit status lets a calling script tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The first matching launcher activity of this package is used; an empty result would
            // throw here.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            main.setClassName(app, found.get(0).activityInfo.name);
            Activity activity = start(main);
            // Follows each activity started by the previous one until none is pending, so the
            // screen shown is the last one opened.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                activity = start(next);
            }
            View root = activity.getWindow().getDecorView();
            dump(root, "  ");
            // The bitmap takes the decor view's size; a width or height of zero would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and target/ must already exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Rendered " + root.getWidth() + "x" + root.getHeight() + " to target/screen.png");
        }

        private static Activity start(Intent intent) throws Exception {
            // The component's class is loaded and checked to be an Activity; asSubclass throws if
            // it is not.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("Started " + cls.getSimpleName() + " titled '" + activity.getTitle() + "'");
            return activity;
        }

        private static void dump(View v, String indent) {
            // Views that are not visible are skipped together with their children.
            if (v.getVisibility() != View.VISIBLE) return;
            String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
            System.out.println(indent + v.getClass().getSimpleName() + text);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
