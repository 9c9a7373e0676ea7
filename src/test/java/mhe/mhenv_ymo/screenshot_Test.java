/*
 * Renders the launched main activity into a bitmap and writes it as a PNG for inspection.
 */
package mhe.mhenv_ymo;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

//起動画面を target/screenshot.png に保存する
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class screenshot_Test {
	@Test
	public void first_screen_is_saved() throws Exception {
		// NATIVE graphics mode makes drawing produce real pixels, and the w411dp-h731dp qualifiers
		// fix the decor view's size used for the bitmap.
		mhenv_ymo a = Robolectric.buildActivity(mhenv_ymo.class).setup().get();
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screenshot.png");
		FileOutputStream fos = new FileOutputStream(out);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		assertTrue(out.length() > 0);
	}
}
