/*
 * Runs the app headless under Robolectric with native graphics on a 360x640dp xxhdpi screen. start
 * resolves the launcher activity and builds it through open(), then may follow one launcher entry
 * or class name from the screen property. It then sizes the decor view with layout(), lists its
 * visible texts with print() and draws it to a PNG. Every activity that open() returns has already
 * been through setup() and a main looper idle.
 */
package com.mivorio.dev640835.app669193;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the manifest's MAIN/LAUNCHER activity, prints what the
 * screen shows and saves it as target/screen.png. With -Dscreen=NAME it first opens the screen
 * of that class name, or taps the launcher entry of that title. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The audio screens bind their services on start: the binds reach real instances.
        AudioScreenTestSupport.connectServices();
        // setPackage limits the lookup to this app, so only its own MAIN/LAUNCHER activity can
        // match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Giving the intent an explicit component lets open() load the activity class by name.
        Activity activity = open(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));

        // An empty default means the launcher screen itself is shown.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // Entries are matched by String.valueOf of each list item, so -Dscreen must equal an
            // entry's text exactly. Every matching entry is clicked, with no stop after the first.
            AdapterView<?> list = activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                if (screen.equals(String.valueOf(list.getItemAtPosition(i))))
                    list.performItemClick(null, i, i);
            }
            // Takes the first activity a click started, or null when no entry matched. In that
            // case the property is read as a simple class name in the app package:
            // -Dscreen=PodcastPreferences gives
            // com.mivorio.dev640835.app669193.PodcastPreferences.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                next = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
            System.out.println("Opening " + next);
            // An intent with no component, such as an implicit one, leaves the launcher screen in
            // place.
            if (next.getComponent() != null)
                activity = open(next);
        }
        View root = activity.getWindow().getDecorView();
        // 1080x1920 pixels is 360x640dp at xxhdpi's factor of 3, so the drawn screen matches the
        // configured qualifiers.
        layout(root);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root, "  ");
        // This runs after layout(), because a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or the
        // stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs posted work, such as fragment transactions, so the views are complete before
        // layout.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void layout(View root) {
        // EXACTLY imposes the full screen size whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void print(View view, String indent) {
        // A view that is gone or invisible hides its whole subtree from the listing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            // Children get the same indent, so the output is a flat list of texts in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
