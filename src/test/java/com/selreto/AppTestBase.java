package com.selreto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.selreto.api.Api;
import com.selreto.client.BuildConfig;
import com.selreto.stub.BackendServer;
import com.selreto.util.Selreto;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** Shared base of the app's tests: the backend stand-in on the app's loopback address, and screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  protected static BackendServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = BackendServer.start(HttpUrl.get(BuildConfig.API_URL_PROD).port());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /**
   * Resets the stand-in's state. Selreto keeps its one instance in a static field, which outlives each test's
   * application: it is built again for this test's application, as the process start does.
   */
  @Before
  public void resetServerAndSelreto() throws Exception {
    server.reset();
    field(Selreto.class, "instance").set(null, null);
    Selreto.get(RuntimeEnvironment.getApplication());
  }

  /** Lets the test's own requests answer before the next test starts, so that none lands in another test. */
  @After
  public void finishRequests() throws Exception {
    Object selreto = field(Selreto.class, "instance").get(null);
    if (selreto != null) {
      Dispatcher dispatcher = ((OkHttpClient) field(Api.class, "httpClient").get(field(Selreto.class, "api").get(selreto))).dispatcher();
      waitFor("the test's requests", () -> dispatcher.runningCallsCount() == 0);
    }
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Runs the main looper until the condition holds: the Api answers on the main thread from its own threads. */
  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * The device's media provider, which the platform asks to index a camera output file given as a file URI (target
   * SDK below 30): it answers a content URI for the file, which the camera app then writes.
   */
  public static class MediaProvider extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    /** Installs a new one as the device's media provider. */
    public static MediaProvider install() {
      ProviderInfo info = new ProviderInfo();
      info.authority = MediaStore.AUTHORITY;
      return Robolectric.buildContentProvider(MediaProvider.class).create(info).get();
    }

    /** The file behind a content URI that this provider answered. */
    public File file(Uri uri) {
      return files.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      files.add(new File(arg));
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
      return out;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first shown TextView (or subclass) under root whose text contains the given text, or null. */
  public static TextView findText(View root, String text) {
    if (!root.isShown()) {
      return null;
    }
    if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        TextView found = findText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static View root(Activity activity) {
    return activity.getWindow().getDecorView();
  }

  /** Waits until the text shows in the activity, and returns its view. */
  public static TextView waitForText(Activity activity, String text) {
    waitFor("text \"" + text + "\"", () -> findText(root(activity), text) != null);
    return findText(root(activity), text);
  }

  public static void click(View view) {
    assertNotNull(view);
    view.performClick();
    idle();
  }

  public static <T extends Activity> T start(Class<T> activityClass) {
    return Robolectric.buildActivity(activityClass).setup().get();
  }

  public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
    return Robolectric.buildActivity(activityClass, intent).setup().get();
  }

  /** Starts, as the system would, the activity that the given one asked for. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("no activity started", intent);
    if (!expected.getName().equals(intent.getComponent().getClassName())) {
      fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
    }
    return start(expected, intent);
  }
}
