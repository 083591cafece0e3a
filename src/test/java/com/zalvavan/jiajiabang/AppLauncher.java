/*
 * Resolves the app's launcher activity through the package manager and drives it through
 * Robolectric's full lifecycle. It then walks the window's view tree to print visible texts and
 * draws the same decor view into a bitmap. The server address is shared through the
 * jiajiabang.server system property, which Backend.start fills in when it is empty.
 */
package com.zalvavan.jiajiabang;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the manifest's launcher activity under Robolectric, against the backend
 * stand-in (started here unless -Djiajiabang.server names a running one). Prints the visible texts and
 * saves target/screen.png. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		// An absent or empty property means no address was given, so Backend.start supplies a
		// server and writes its URL back into the same property.
		if (System.getProperty("jiajiabang.server", "").isEmpty()) {
			Backend.start();
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only the first match is used; get(0) throws if the package declares no launcher
		// activity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, resume and visible, so the decor view is measured and laid
		// out before it is read and drawn.
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("SCREEN " + type.getName());
		printTexts(root);
		// The qualifiers give a 360x640 dp screen at xhdpi (2x), so the bitmap matches the decor
		// view at 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder is missing.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SAVED target/screen.png");
	}

	private static void printTexts(View view) {
		// isShown is false if this view or any ancestor is not visible, so a hidden group cuts off
		// its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty input fields still print their
			// prompt.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
