/*
 * Starts the app under Robolectric as a launcher would: a fresh application, then the manifest's
 * launcher activity, run through setup. It draws the decor view into a bitmap and prints every
 * visible non-empty text. If a dialog is showing, it draws the dialog centred over the activity
 * and prints its texts too. The bitmap is saved as a PNG. main runs the test through JUnitCore so
 * it can start without a test runner.
 */
package at.brirono.android.x509tools;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does, under Robolectric: the X509Tools application, then the activity
 * of the manifest's launcher intent. Prints the texts on screen and writes target/start.png.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Prints each failure's stack trace and exits with 1 if any test failed, or 0 if all passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = TestSupport.freshApp(true);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// window has been laid out before it is drawn.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		TestSupport.idle();

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(window);
		// A dialog has its own window that the activity's draw does not include, so it is
		// measured, laid out and drawn onto the same canvas by hand.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// The dialog is 90% of the window width and centred. For a 480-pixel window it is 432
			// wide, offset 24 pixels from each side.
			int width = window.getWidth() * 9 / 10;
			dialogView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.AT_MOST));
			dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			canvas.translate((window.getWidth() - width) / 2f, (window.getHeight() - dialogView.getMeasuredHeight()) / 2f);
			dialogView.draw(canvas);
			System.out.println("== dialog");
			printTexts(dialogView);
		}
		File png = new File("target/start.png");
		// Creates target/ if it does not exist yet, so the FileOutputStream can open the file.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first. An invisible view hides its whole subtree, and empty texts are
	 * skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
