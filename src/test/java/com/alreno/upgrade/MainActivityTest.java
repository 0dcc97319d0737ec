package com.alreno.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.alreno.upgrade.adapter.DeviceAdapter;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startOpensBothListsAndCopiesTheFirmware() throws Exception {
        MainActivity activity = controller.setup().get();
        assertTrue(((RecyclerView) activity.findViewById(R.id.recyclerView_latest)).getAdapter() instanceof DeviceAdapter);
        assertTrue(((RecyclerView) activity.findViewById(R.id.recyclerView_upgrading)).getAdapter() instanceof DeviceAdapter);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        File copy = new File(activity.getExternalFilesDir(null),
                activity.getString(R.string.directory_firmwares) + "/" + activity.getString(R.string.file_app));
        for (int i = 0; i < 100 && !copy.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        try (InputStream asset = activity.getAssets().open(activity.getString(R.string.file_app))) {
            assertEquals(asset.available(), copy.length());
        }
    }
}
