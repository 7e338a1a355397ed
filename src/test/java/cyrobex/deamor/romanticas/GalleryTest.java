/*
 * Drives the gallery and its photo screen under Robolectric: the thumbnail grid, how the cache
 * treats reused views, Up navigation, the context menu's share and wallpaper actions, and the
 * storage-permission flow. Decoding runs on ImageCache's own thread, so tests poll with waitUntil,
 * which sleeps and then idles the main looper so that posted results get delivered. Each photo is
 * one solid colour, so assertColour checks a pixel, while the share and export tests compare raw
 * asset bytes.
 */
package cyrobex.deamor.romanticas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * The same asset folder that Gallery192381_Content reads. In array order the photos are
	 * rosa_roja, hojas_verdes and flor_azul.
	 */
	static final String FOLDER = "Gallery192381/gallery_920076_763754_192381/";
	// The solid colour of each entry's photo and thumbnail, in the arrays' order.
	static final int[] COLOURS = { 0xD01030, 0x20A040, 0x2050D0 };

	static Gallery192381 startGallery() {
		// setup() takes the activity through create, start and resume.
		Gallery192381 activity = Robolectric.buildActivity(Gallery192381.class).setup().get();
		// Runs any work the activity posted to the main looper during setup before the test looks
		// at its views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Runs the main looper until the background decoding has handed its images on. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 10 ms, about 3 s. The sleep gives the decoding thread time, and
		// idle() then runs what it posted.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void assertColour(int expected, Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// Only the centre pixel is read.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. For example, a
		// pixel of 0xFFD2122E against 0xD01030 differs by 2, 2 and -2, which is within 8. The
		// slack allows for lossy JPEG decoding.
		for (int shift = 0; shift <= 16; shift += 8) {
			int difference = ((pixel >> shift) & 0xFF) - ((expected >> shift) & 0xFF);
			assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(expected), Math.abs(difference) <= 8);
		}
	}

	@Test
	public void startShowsTitleAndAGridOfThumbnailsDecodedFromAssets() throws Exception {
		final Gallery192381 activity = startGallery();
		assertEquals(activity.getString(R.string.Gallery192381_activity_title), activity.getActionBar().getTitle());

		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Robolectric's display is 320x470 pixels: min(106, 156) = 106, 320 / 106 rounds up to 4 columns.
		assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
		// All three photos fit on the screen, so each has a bound child view.
		assertEquals(3, recycler.getChildCount());
		// The executor runs one decode at a time, in the order queued. If the thumbnails were
		// queued by position, the last one having its image means the others have theirs too.
		waitUntil(() -> ((ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail)).getDrawable() != null);
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
			assertEquals(80, thumbnail.getLayoutParams().width);
			assertColour(COLOURS[i], thumbnail.getDrawable());
		}
	}

	@Test
	public void reusedViewKeepsTheImageItNowWaitsFor() throws Exception {
		Gallery192381 activity = startGallery();
		ImageCache cache = ImageCache.getInstance(activity);
		// By array order, first is COLOURS[0] and second is COLOURS[2].
		String first = FOLDER + "rosa_roja.jpg", second = FOLDER + "flor_azul.jpg";
		final ImageView earlier = new ImageView(activity), view = new ImageView(activity), later = new ImageView(activity);
		earlier.setTag(second);
		// Nothing is in memory yet, so null comes back. A cleared tag then shows the callback ran
		// and the image is cached.
		assertEquals(null, cache.loadDrawable(second, new ImageLoadCallback(earlier, second)));
		waitUntil(() -> earlier.getTag() == null);

		view.setTag(first);
		// This load is queued, and its callback will arrive after the view has been reused.
		assertEquals(null, cache.loadDrawable(first, new ImageLoadCallback(view, first)));
		// Reused before its load is done, the view is bound to an image that is in memory.
		view.setImageDrawable(cache.loadDrawable(second, null));
		// With the tag cleared, the pending callback for the first image finds a tag that no
		// longer matches, and it leaves the view alone.
		view.setTag(null);
		// Loads run in order, so once this later one is handed on, the view's has been too.
		later.setTag(first);
		// The cache is filled only when the main looper runs, and it has not run since the view's
		// load was queued. So this call also returns null and queues a second decode.
		cache.loadDrawable(first, new ImageLoadCallback(later, first));
		waitUntil(() -> later.getTag() == null);
		// The view still shows flor_azul, so the late callback for rosa_roja was ignored.
		assertColour(COLOURS[2], view.getDrawable());
		assertColour(COLOURS[0], later.getDrawable());
	}

	@Test
	public void tapOnAThumbnailOpensItsPhotoWithUpBackToTheGallery() throws Exception {
		Gallery192381 gallery = startGallery();
		RecyclerView recycler = gallery.findViewById(R.id.recycler);
		recycler.getChildAt(1).performClick();
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery192381_Content.class.getName(), intent.getComponent().getClassName());
		// The tapped child's position is passed on as the extra.
		assertEquals(1, intent.getIntExtra("index_position", -1));

		// The photo screen is built from the very intent the gallery started.
		Gallery192381_Content content = Robolectric.buildActivity(Gallery192381_Content.class, intent).setup().get();
		assertEquals(gallery.getTitle(), content.getTitle());
		final ImageView photo = content.findViewById(R.id.photo);
		waitUntil(() -> photo.getDrawable() != null);
		assertColour(COLOURS[1], photo.getDrawable());

		// Up shows here, not in the gallery, the app's first screen.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, content.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The home item starts the parent activity and finishes the photo screen.
		shadowOf(content).clickMenuItem(android.R.id.home);
		assertEquals(Gallery192381.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
		assertTrue(content.isFinishing());
	}

	/** Long-presses the thumbnail at the position and returns the context menu that shows. */
	static AlertDialog longPress(Gallery192381 gallery, int position) {
		RecyclerView recycler = gallery.findViewById(R.id.recycler);
		assertTrue(recycler.getChildAt(position).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu is a framework AlertDialog, so ShadowAlertDialog finds it. The
		// rationale dialog in a later test is a support dialog and needs ShadowDialog.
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
			// The test expects the same item id, 2, on both entries.
			assertEquals(2, ((MenuItem) items.getItem(i)).getItemId());
		}

		// Item 1 is Share.
		shadowOf(menu).clickOnItem(1);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the provider's authority followed by the asset path of the photo at position
		// 2.
		assertEquals("content://cyrobex.deamor.romanticas.provider.FileAssetProvider/" + FOLDER + "flor_azul.jpg", uri.toString());
		try (InputStream shared = gallery.getContentResolver().openInputStream(uri);
				InputStream asset = gallery.getAssets().open(FOLDER + "flor_azul.jpg")) {
			// Reading through the content resolver goes through FileAssetProvider.openAssetFile
			// and must give the asset's exact bytes.
			assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void sharedUriNamingNoAssetIsNotFound() throws Exception {
		Gallery192381 gallery = startGallery();
		// No such asset exists, so the provider's IOException surfaces here as
		// FileNotFoundException.
		gallery.getContentResolver().openInputStream(Uri.parse("content://cyrobex.deamor.romanticas.provider.FileAssetProvider/" + FOLDER + "none.jpg"));
	}

	static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	static File exportFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Flores y Rosas de Amor");
	}

	static byte[] assetBytes(Gallery192381 gallery, String name) throws Exception {
		try (InputStream asset = gallery.getAssets().open(FOLDER + name)) {
			return asset.readAllBytes();
		}
	}

	/** Chooses "set as wallpaper" in the photo's context menu. */
	static void chooseWallpaper(Gallery192381 gallery, int position) {
		// Item 0 of the context menu is the wallpaper entry.
		shadowOf(longPress(gallery, position)).clickOnItem(0);
	}

	/** Returns the ACTION_ATTACH_DATA intent of the set-as chooser that the gallery started. */
	static Intent setAsIntent(Gallery192381 gallery) {
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(gallery.getString(R.string.set_as_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		return attach;
	}

	@Test
	public void wallpaperExportsThePhotoAndOffersItsMediaStoreRow() throws Exception {
		Gallery192381 gallery = startGallery();
		// Granted up front, so the export runs without a permission request.
		shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
		chooseWallpaper(gallery, 0);
		// The first export of a run takes the plain name.
		File exported = new File(exportFolder(), "wallpaper.jpg");
		assertArrayEquals(assetBytes(gallery, "rosa_roja.jpg"), Files.readAllBytes(exported.toPath()));
		// The first broadcast sent carries the exported file's path as its data.
		assertEquals(Uri.fromFile(exported).getPath(), shadowOf(gallery.getApplication()).getBroadcastIntents().get(0).getData().getPath());
		// No row for the file yet: one is inserted, and the chooser gets its URI.
		ShadowContentResolver resolver = shadowOf(gallery.getContentResolver());
		assertEquals(exported.getAbsolutePath(), resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
		// The chooser's data is the content URI returned by that insert.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", setAsIntent(gallery).getData().toString());

		// The name is taken now; a row that is found is used as it is.
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.Images.Media._ID));
		// Any query on the external images URI now finds a row whose _ID is 7.
		row.setResults(new Object[][] { { 7 } });
		resolver.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		chooseWallpaper(gallery, 0);
		// With wallpaper.jpg already present, the second export gets a numbered name.
		assertArrayEquals(assetBytes(gallery, "rosa_roja.jpg"), Files.readAllBytes(new File(exportFolder(), "wallpaper1.jpg").toPath()));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7", setAsIntent(gallery).getData().toString());
		// Still one insert, because the found row was used.
		assertEquals(1, resolver.getInsertStatements().size());
	}

	@Test
	public void deniedPermissionLeavesNoFileAndStartsNothing() {
		Gallery192381 gallery = startGallery();
		// Storage has not been granted in this test.
		chooseWallpaper(gallery, 1);
		// No rationale is due, so the request goes out at once.
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		// With the permission denied, the export folder is never created.
		assertFalse(exportFolder().exists());
		// Only the permission request itself was started.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(gallery).getNextStartedActivity().getAction());
		// Nothing else was started after the permission request.
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	public void rationaleDialogRequestsThePermissionAndAGrantSetsTheStoredPhoto() throws Exception {
		Gallery192381 gallery = startGallery();
		// Makes the rationale due, so a dialog comes before any request.
		shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		chooseWallpaper(gallery, 1);
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = (TextView) rationale.findViewById(android.R.id.message);
		assertEquals(gallery.getString(R.string.file_save_permission_request), message.getText().toString());
		// No request is made until the dialog's positive button is pressed.
		assertNull(shadowOf(gallery).getLastRequestedPermission());
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work on the main looper run before the request is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertEquals(2, request.requestCode);

		// The grant is recorded on the application as well as passed in the result.
		shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
		gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// Position 1 is hojas_verdes, so the photo chosen before the dialog is the one exported.
		assertArrayEquals(assetBytes(gallery, "hojas_verdes.jpg"), Files.readAllBytes(new File(exportFolder(), "wallpaper.jpg").toPath()));
		// Asserts that the set-as chooser was started with its title and an ACTION_ATTACH_DATA
		// intent.
		setAsIntent(gallery);
	}

	@Test
	public void withNoSetAsAppThePhotoIsStreamedIntoWallpaperManager() throws Exception {
		Gallery192381 gallery = startGallery();
		shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
		// With activity checking on, starting an intent that no activity resolves fails. This
		// test's name says the gallery then streams the photo into WallpaperManager.
		shadowOf(gallery.getApplication()).checkActivities(true);
		chooseWallpaper(gallery, 2);
		// The bitmap set as the system wallpaper should be the position-2 photo.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertColour(COLOURS[2], new BitmapDrawable(gallery.getResources(), wallpaper));
		// No toast yet; the success message waits for the wallpaper-changed broadcast.
		assertEquals(0, ShadowToast.shownToastCount());

		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// The first wallpaper-changed broadcast after setting it shows the success toast.
		assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
		// A later change made elsewhere shows nothing.
		ShadowToast.reset();
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only one toast follows each wallpaper the gallery sets.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
