package ma.almisbah.tel2pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under its host, Robolectric, against the server stand-in (stubs/Tel2PayServer.java):
 * mvn -B test -Dtest=StartApp [-Durl=http://127.0.0.1:8080/func/android.php]
 * It launches intro as the phone would, prints which screen opened and saves it as
 * target/screen.png. An example, not a test: it asserts nothing, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Tel2PayPref", Context.MODE_PRIVATE).edit()
                .putString("Url", System.getProperty("url", "http://127.0.0.1:8080/func/android.php")).commit();
        Robolectric.buildActivity(intro.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        for (int i = 0; i < 50; i++) { // lets a reply from the server arrive
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Écran ouvert : " + screen.getSimpleName());
        View window = shown.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Capture : target/screen.png");
    }
}
