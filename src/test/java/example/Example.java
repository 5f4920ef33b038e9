/*
 * Runs the startup in ExampleApp, which Robolectric creates from @Config, and then acts as the
 * device. It takes the charge page that startup opened and idles the main looper until four
 * answers are printed or 10 seconds pass. It then opens and destroys a TradeActivity for that page
 * so that the page-closed callback can print.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cytedor.trade.TradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Runs ExampleApp on Robolectric's Android: the device's part is to run the main looper and to
// show, then close, the charge page. Not a test: mvn test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        Intent page = shadowOf(app).getNextStartedActivity();
        app.print("charge page opened -> " + page.getStringExtra("Url"));
        long deadline = System.currentTimeMillis() + 10000;
        // Unlike waitFor, the deadline ends the loop without failing; the line printed above
        // already counts toward the four.
        while (app.answers.size() < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Robolectric.buildActivity(TradeActivity.class, page).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
