/*
 * Launches MainActivity on a deleted database with ServiceStandIn started, prints every visible
 * text of its window to stdout, and draws the decor view into an ARGB_8888 bitmap saved as a PNG.
 * NATIVE graphics mode is needed so that drawing produces real pixels.
 */
package com.pribevan.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ServiceStandIn;

/**
 * The start: MainActivity launched in its host, Robolectric, as on a new install, with the service
 * stand-in running. It prints the texts of the screen and saves it as target/start-screen.png.
 * Run by its own command (README), not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The database's folder is created and the file removed, which gives the state of a new
		// install.
		new File(AppTestSupport.DATABASE).getParentFile().mkdirs();
		new File(AppTestSupport.DATABASE).delete();
		new File("/sdcard/Download").mkdirs();
		ServiceStandIn.start();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = main.getWindow().getDecorView();
		printTexts(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty TextView prints its hint in parentheses instead; an unset hint prints as
			// "(null)".
			System.out.println("[screen] " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
