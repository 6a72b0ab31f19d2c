/*
 * Checks that VideoLiveAdapter inflates one row per LiveData into a ListView. Each row shows the
 * name and the state behind a fixed prefix. It also shows a camera icon chosen by state: camera
 * for the state 在线, and camera2 for 离线 and for null.
 */
package com.ralrazo.labourcloud.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrazo.labourcloud.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLiveAdapterTest {

    private static void assertRow(View row, String name, String state, int icon) {
        assertEquals(name, ((TextView) row.findViewById(R.id.txt_Name)).getText().toString());
        assertEquals(state, ((TextView) row.findViewById(R.id.txt_State)).getText().toString());
        ImageView image = row.findViewById(R.id.image_photo);
        // getCreatedFromResId gives the drawable resource the image was loaded from, so the icon
        // is compared by resource id rather than by pixels.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowPerLiveDataWithTheCameraIconOfItsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(new VideoLiveAdapter(activity.getLayoutInflater(), Arrays.asList(
                new LiveData("1号门", "在线"), new LiveData("塔吊", "离线"), new LiveData("仓库", null))));
        // populateItems makes the ListView create its rows without a real measure and layout pass,
        // so getChildAt returns the adapter's views.
        shadowOf(list).populateItems();

        assertEquals(3, list.getChildCount());
        assertRow(list.getChildAt(0), "1号门", "当前状态：在线", R.drawable.camera);
        assertRow(list.getChildAt(1), "塔吊", "当前状态：离线", R.drawable.camera2);
        // A null state is concatenated as the text null rather than replaced, and it falls to the
        // second icon.
        assertRow(list.getChildAt(2), "仓库", "当前状态：null", R.drawable.camera2);
    }
}
