/*
 * Checks that EngagementUtils reads meta-data from the application's and an activity's package
 * manager entries. Both start empty, and once bundles are installed through Robolectric's package
 * manager shadow, each reader returns the value that was put.
 */
package com.microsoft.azure.engagement.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import com.selreto.activity.TOSActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngagementUtilsTest {

  @Test
  public void readsTheApplicationsAndAnActivitysMetaData() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Activity activity = Robolectric.buildActivity(TOSActivity.class).get();
    // With no meta-data declared, both readers return an empty bundle rather than null, so isEmpty
    // can be called directly.
    assertTrue(EngagementUtils.getMetaData(app).isEmpty());
    assertTrue(EngagementUtils.getActivityMetaData(activity).isEmpty());

    Bundle appData = new Bundle();
    appData.putString("engagement:log:test", "true");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = appData;
    ActivityInfo info = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
    info.metaData = new Bundle();
    info.metaData.putInt("engagement:screen", 7);
    // The activity entry is fetched, changed and written back, because addOrUpdateActivity
    // replaces the registered info that the later read sees.
    shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

    assertEquals("true", EngagementUtils.getMetaData(app).getString("engagement:log:test"));
    assertEquals(7, EngagementUtils.getActivityMetaData(activity).getInt("engagement:screen"));
  }
}
