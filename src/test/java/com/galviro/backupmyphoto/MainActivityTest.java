package com.galviro.backupmyphoto;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsEnabledButtons() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(((Button) activity.findViewById(R.id.button_Backup)).isEnabled());
        assertTrue(((Button) activity.findViewById(R.id.button_Restore)).isEnabled());
    }
}
