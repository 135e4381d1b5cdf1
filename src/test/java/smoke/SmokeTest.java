package smoke;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Counter", c.getString(com.ralvevia.prayercounter.R.string.app_name));
        new com.google.android.material.tabs.TabLayout(new android.view.ContextThemeWrapper(c, com.ralvevia.prayercounter.R.style.AppTheme));
    }
}
