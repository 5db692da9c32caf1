/*
 * Runs the app in Robolectric as a launch demo. main runs the launch test through JUnitCore and
 * exits with 0 or 1. launch starts MainActivity against the test backend from AppTestBase and
 * waits for the first list in the content to fill and settle. It then prints the visible texts
 * with their window positions and draws the decor view into a PNG. firstList and printTexts both
 * walk the view tree depth first.
 */
package com.selreto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import com.selreto.activity.MainActivity;
import com.selreto.client.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test: Surefire's includes skip this name): starts the backend stand-in, then the app as a
 * user starts it, prints the texts on screen after the first load and writes target/screenshots/main.png.
 * <pre>mvn -B test -Dtest=LaunchApp</pre>
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestBase {

  public static void main(String[] args) {
    // runClasses collects failures instead of throwing, so their stack traces are printed here,
    // and the exit status tells the shell whether the launch passed.
    Result result = JUnitCore.runClasses(LaunchApp.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() throws Exception {
    MainActivity activity = start(MainActivity.class);
    View content = activity.findViewById(R.id.content);
    // A list that is found but still empty keeps the wait going until it has at least one item.
    waitFor("the first section's list", () -> firstList(content) != null && firstList(content).getCount() > 0);
    long settle = System.currentTimeMillis() + 2000;
    // waitFor idles the main looper on every poll, so this two-second wait also runs the
    // main-thread work that is still pending before the capture.
    waitFor("the section to settle", () -> System.currentTimeMillis() > settle);
    View decor = root(activity);
    System.out.println("application: " + activity.getApplication().getClass().getName());
    System.out.println("activity: " + activity.getClass().getName() + " " + decor.getWidth() + "x" + decor.getHeight());
    printTexts(decor);
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    // NATIVE graphics mode makes draw render real pixels into the bitmap, which is sized from the
    // decor view.
    decor.draw(new Canvas(bitmap));
    File png = new File("target/screenshots/main.png");
    // mkdirs creates target/screenshots if it is missing; its result is not checked.
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png.getAbsolutePath());
  }

  /**
   * Returns the first AbsListView in depth-first, child order, or null; a matching view is
   * returned without searching inside it.
   */
  private static AbsListView firstList(View view) {
    if (view instanceof AbsListView) {
      return (AbsListView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        AbsListView list = firstList(((ViewGroup) view).getChildAt(i));
        if (list != null) {
          return list;
        }
      }
    }
    return null;
  }

  private static void printTexts(View view) {
    // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
    // skipped.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      int[] xy = new int[2];
      view.getLocationInWindow(xy);
      System.out.printf("  text @%d,%d: %s%n", xy[0], xy[1], ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
