package cyrobex.deamor.romanticas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	static final String FOLDER = "Gallery192381/gallery_920076_763754_192381/";
	// The solid colour of each entry's photo and thumbnail, in the arrays' order.
	static final int[] COLOURS = { 0xD01030, 0x20A040, 0x2050D0 };

	static Gallery192381 startGallery() {
		Gallery192381 activity = Robolectric.buildActivity(Gallery192381.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Runs the main looper until the background decoding has handed its images on. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void assertColour(int expected, Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		for (int shift = 0; shift <= 16; shift += 8) {
			int difference = ((pixel >> shift) & 0xFF) - ((expected >> shift) & 0xFF);
			assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(expected), Math.abs(difference) <= 8);
		}
	}

	@Test
	public void startShowsTitleAndAGridOfThumbnailsDecodedFromAssets() throws Exception {
		final Gallery192381 activity = startGallery();
		assertEquals(activity.getString(R.string.Gallery192381_activity_title), activity.getActionBar().getTitle());

		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Robolectric's display is 320x470 pixels: min(106, 156) = 106, 320 / 106 rounds up to 4 columns.
		assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
		assertEquals(3, recycler.getChildCount());
		waitUntil(() -> ((ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail)).getDrawable() != null);
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = (ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail);
			assertEquals(80, thumbnail.getLayoutParams().width);
			assertColour(COLOURS[i], thumbnail.getDrawable());
		}
	}

	@Test
	public void reusedViewKeepsTheImageItNowWaitsFor() throws Exception {
		Gallery192381 activity = startGallery();
		ImageCache cache = ImageCache.getInstance(activity);
		String first = FOLDER + "rosa_roja.jpg", second = FOLDER + "flor_azul.jpg";
		final ImageView earlier = new ImageView(activity), view = new ImageView(activity), later = new ImageView(activity);
		earlier.setTag(second);
		assertEquals(null, cache.loadDrawable(second, new ImageLoadCallback(earlier, second)));
		waitUntil(() -> earlier.getTag() == null);

		view.setTag(first);
		assertEquals(null, cache.loadDrawable(first, new ImageLoadCallback(view, first)));
		// Reused before its load is done, the view is bound to an image that is in memory.
		view.setImageDrawable(cache.loadDrawable(second, null));
		view.setTag(null);
		// Loads run in order, so once this later one is handed on, the view's has been too.
		later.setTag(first);
		cache.loadDrawable(first, new ImageLoadCallback(later, first));
		waitUntil(() -> later.getTag() == null);
		assertColour(COLOURS[2], view.getDrawable());
		assertColour(COLOURS[0], later.getDrawable());
	}

	@Test
	public void tapOnAThumbnailOpensItsPhotoWithUpBackToTheGallery() throws Exception {
		Gallery192381 gallery = startGallery();
		RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
		recycler.getChildAt(1).performClick();
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery192381_Content.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("index_position", -1));

		Gallery192381_Content content = Robolectric.buildActivity(Gallery192381_Content.class, intent).setup().get();
		assertEquals(gallery.getTitle(), content.getTitle());
		final ImageView photo = (ImageView) content.findViewById(R.id.photo);
		waitUntil(() -> photo.getDrawable() != null);
		assertColour(COLOURS[1], photo.getDrawable());

		// Up shows here, not in the gallery, the app's first screen.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, content.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(content).clickMenuItem(android.R.id.home);
		assertEquals(Gallery192381.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
		assertTrue(content.isFinishing());
	}

	/** Long-presses the thumbnail at the position and returns the context menu that shows. */
	static AlertDialog longPress(Gallery192381 gallery, int position) {
		RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
		assertTrue(recycler.getChildAt(position).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressOffersWallpaperAndShareAndShareServesThePhoto() throws Exception {
		Gallery192381 gallery = startGallery();
		AlertDialog menu = longPress(gallery, 2);
		assertEquals(gallery.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		String[] titles = { gallery.getString(R.string.photo_context_menu_wallpaper), gallery.getString(R.string.photo_context_menu_share) };
		for (int i = 0; i < 2; i++) {
			assertEquals(titles[i], ((MenuItem) items.getItem(i)).getTitle());
			assertEquals(2, ((MenuItem) items.getItem(i)).getItemId());
		}

		shadowOf(menu).clickOnItem(1);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://cyrobex.deamor.romanticas.provider.FileAssetProvider/" + FOLDER + "flor_azul.jpg", uri.toString());
		try (InputStream shared = gallery.getContentResolver().openInputStream(uri);
				InputStream asset = gallery.getAssets().open(FOLDER + "flor_azul.jpg")) {
			assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void sharedUriNamingNoAssetIsNotFound() throws Exception {
		Gallery192381 gallery = startGallery();
		gallery.getContentResolver().openInputStream(Uri.parse("content://cyrobex.deamor.romanticas.provider.FileAssetProvider/" + FOLDER + "none.jpg"));
	}
}
