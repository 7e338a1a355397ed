/*
 * Shows the bundled gallery photos as a grid of square thumbnails, opens a detail screen on tap
 * and offers a long-press menu to share a photo or set it as wallpaper. PhotoAdapter turns each
 * position into an asset path, loads it through ImageCache, and its view holder sends taps to
 * onPhotoSelected and builds the context menu. onContextItemSelected sends the share action to a
 * chooser, or runs the wallpaper path once write permission is granted. A receiver registered in
 * onCreate and unregistered in onDestroy reports a wallpaper change while a set is pending.
 */
package cyrobex.deamor.romanticas;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements PhotoClickListener itself, so the adapter it creates in onCreate hands thumbnail taps
 * straight back to onPhotoSelected.
 */
public class Gallery192381 extends AndromoActivity implements PhotoClickListener {	
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private static boolean shareEnabled = true;
	/**
	 * Static flags are read by the static nested view holder to decide whether to offer a context
	 * menu and which items it holds; wallpaperEnabled is fixed once, when the class loads.
	 */
	private static boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	/**
	 * Keeps the long-pressed position across the permission request, because the result arrives
	 * later in onRequestPermissionsResult.
	 */
	private int selectedPosition;
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it only then.
	 */
	int themeId = -1;
	private int lastIndex = -1;
	/**
	 * Set just before WallpaperManager.setStream and cleared by the receiver or on failure, so the
	 * success toast appears only for a change this activity started.
	 */
	private boolean wallpaperSetPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Set to 2 before each storage permission request; onRequestPermissionsResult acts only on
	 * that code.
	 */
	int permissionRequestCode;

	/**
	 * An inner (non-static) class so it can read and reset the activity's wallpaperSetPending
	 * flag.
	 */
	private class WallpaperChangeReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
    	  // Wallpaper changes made elsewhere arrive here too and are ignored while nothing is
    	  // pending.
    	  if (wallpaperSetPending) {
    		  Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
    		  wallpaperSetPending = false;
    	  }
      }
   }

	public static final class PhotoAdapter extends RecyclerView.Adapter {
		/**
		 * Context menu items group IDs
		 */
		private static final int 
			WALLPAPER_CONTEXT_MENU_GROUP_ID = 1,
			SHARE_CONTEXT_MENU_GROUP_ID = 3;
		
		private final LayoutInflater inflater;
		/**
		 * Thumbnail file names; their count sets the item count, and getPhotoPath indexes
		 * Gallery192381_photo_files with the same positions, so that array needs at least as many
		 * entries.
		 */
		int photoFilesArrayId = R.array.Gallery192381_photo_index_files;
		private PhotoClickListener clickListener;
		Resources resources;
		String[] photoFiles;
		private ImageCache imageCache;
		private int thumbnailSize;

		// A reference to the views for each data item
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			private PhotoClickListener clickListener;
			ImageView thumbnail = null;
			
			/**
			 * The context menu listener is attached only when wallpaper or share is enabled, so
			 * with both off a long press shows no menu; the thumbnail is forced square at
			 * thumbnailSize, which assumes a LinearLayout parent in index_grid_entry.
			 */
			public PhotoViewHolder(View view, int thumbnailSize, PhotoClickListener clickListener) {
				super(view);
				
				this.clickListener = clickListener;
				view.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}
				thumbnail = view.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
		        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
		        	thumbnail.setLayoutParams(layoutParams);
		        }
			}

			/**
			 * getAdapterPosition can be RecyclerView.NO_POSITION for an unbound holder; it is
			 * passed on unchanged.
			 */
			public void onClick(View view) {
				if (clickListener != null) {
					int position = this.getAdapterPosition();
	                this.clickListener.onPhotoSelected(position);
				}
            }
			
			/**
			 * The menu item id is the adapter position, so onContextItemSelected finds the photo
			 * from the item alone; the group id tells which action was chosen.
			 */
			public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int position = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(WALLPAPER_CONTEXT_MENU_GROUP_ID, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(SHARE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.photo_context_menu_share);
				}
			}
        }
		
		// RecyclerView Adapter constructor provide a reference to the dataset (in this case, array of file names)
        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
        	this.inflater = LayoutInflater.from(context);
        	this.imageCache = ImageCache.getInstance(context);
        	this.resources = context.getResources();
            // Read once here, so the item count stays fixed for the adapter's lifetime.
            this.photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	// Create a new view
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        	PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
        	
        	if ((photoViewHolder == null) || (photoViewHolder.thumbnail == null)) {
            	return;
            }
        	
        	// Same folder prefix as getPhotoPath, but the name comes from the thumbnail array.
        	String imageTag = "Gallery192381/gallery_920076_763754_192381/" + photoFiles[position];
            
			// The view is marked with the image it is waiting for before the load starts; the
			// callback gets the same view and tag.
			photoViewHolder.thumbnail.setTag(imageTag);
	        BitmapDrawable drawable = imageCache.loadDrawable(imageTag, new ImageLoadCallback(photoViewHolder.thumbnail, imageTag));
			// A non-null drawable means the cache could answer at once, so the image is shown now
			// and the pending tag is cleared.
			if (drawable != null) {
			    photoViewHolder.thumbnail.setImageDrawable(drawable);
			    photoViewHolder.thumbnail.setTag(null);
			}
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }
   }

    protected RecyclerView recyclerView;
    PhotoAdapter photoAdapter;
    private int thumbnailSize = 0;
    private int columnCount = 0;
    
    /**
     * Layout types provided by this template (list or grid)
     */
    private static final int LIST_LAYOUT_TYPE_ID = 0, GRID_LAYOUT_TYPE_ID = 1;
    /**
     * Always grid here; the list branch in onCreate is only taken if this value changes.
     */
    private int layoutType = GRID_LAYOUT_TYPE_ID;

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery192381_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Group id selects wallpaper or share; item id carries the adapter position set in
		// onCreateContextMenu.
		int groupId = menuItem.getGroupId();
		int position = menuItem.getItemId();
		
		// The holder reports RecyclerView.NO_POSITION when it is not bound to an item. Such items
		// are not photos, so the superclass handles them.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}
		
		switch (groupId) {
			case PhotoAdapter.WALLPAPER_CONTEXT_MENU_GROUP_ID:
				if (wallpaperEnabled) {
					// Code 2 is what onRequestPermissionsResult matches to resume this action.
					permissionRequestCode = 2;
					selectedPosition = position;
					// Setting the wallpaper may export the photo to storage, so write permission must be granted first.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// With a rationale, a dialog asks first: OK requests the permission,
						// Cancel ends without setting a wallpaper.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String permissionPromptMessage = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							        switch (which) {
							            case DialogInterface.BUTTON_POSITIVE:
							            	ActivityCompat.requestPermissions(Gallery192381.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							                break;

							            case DialogInterface.BUTTON_NEGATIVE:
							                break;
							        }
							    }
							};
		
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
							builder.setMessage(permissionPromptMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
						} else {
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
						
					    // Consumed now; if the permission is granted, onRequestPermissionsResult
					    // calls setAsWallpaper with the stored position.
					    return true;
					}
					
					// Permission already granted, so the wallpaper is set right away.
					setAsWallpaper(selectedPosition);
				}
            	break;
			case 2:
				break;
			case PhotoAdapter.SHARE_CONTEXT_MENU_GROUP_ID:
				if (shareEnabled) {
					Intent shareIntent = null;
					
					if (shareEnabled) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						// An empty path means the photo array has no entry for this position, and
						// no share is offered.
						String photoFile = getPhotoPath(position);
						if (!"".equals(photoFile)) {
							// The content URI is the provider authority followed by the
							// asset-relative path, so the receiving app reads the photo without it
							// being copied to storage.
							Uri uri = Uri.parse("content://cyrobex.deamor.romanticas.provider.FileAssetProvider/" + photoFile);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						} else {
							shareIntent = null;
						}
					}
				
					// With no intent the case falls through to return true, so the menu item still
					// counts as handled.
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
            	break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Both handled groups return true even when their action was disabled or did nothing.
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered for the activity's lifetime; onDestroy unregisters it.
		registerReceiver(wallpaperReceiver, intentFilter);
				
		if (themeId == -1) {
			themeId = ThemeResolver.getThemeId(this);
		}
				
		setToolbarTitle(R.string.Gallery192381_activity_title);
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();  
			
			// All thumbnails share one square size: a third of the smaller screen dimension,
			// then widened so that the columns fill the whole screen width.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

			// Column count is width divided by size, rounded up: the double comparison finds a
			// remainder. With a 1000x1800 display, size is min(333, 600) = 333, 1000/333 = 3 but 3
			// < 3.003, so 4 columns and a final size of 1000/4 = 250. With 1080x1920, size is 360,
			// columns 3 exactly and size stays 360.
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < (display.getWidth() / (double) thumbnailSize)) {
				columnCount ++;
			}
			thumbnailSize = display.getWidth() / columnCount;
			recyclerView.setHasFixedSize(true);

		    // choose the layout manager for the layout type
			switch (layoutType) {
			case LIST_LAYOUT_TYPE_ID:
				layoutManager = new LinearLayoutManager(this);
				break;
			case GRID_LAYOUT_TYPE_ID:
				layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}
		    recyclerView.setLayoutManager(layoutManager);

		    // specify an adapter
		    photoAdapter = new PhotoAdapter(this, thumbnailSize, this);

		    // add margins around items (when using grid layout)
		    if (layoutType == GRID_LAYOUT_TYPE_ID) {
		    	// Only the grid layout gets spacing between items.
		    	recyclerView.addItemDecoration(new SpacingDecoration(this, 4));
		    }
		    
		    recyclerView.setAdapter(photoAdapter);
		}
		
		// Loaded here and again in onDelayedAdLoad, both into the same contentAdLayout container.
		AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
    	// Load the banner ad.
    	AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
	    return super.onOptionsItemSelected(menuItem);
	}

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the position stored by onContextItemSelected before the request.
					setAsWallpaper(selectedPosition);
				}
				break;
			}
				
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onStart() {
        super.onStart();
    }

    @Override
	protected void onStop() {
    	super.onStop();
    }

    protected void setContentView() {
    	// Supplies the layout holding the recycler and contentAdLayout views that onCreate looks
    	// up.
    	setContentView(R.layout.photo_index_main);
	}
    
    private String getPhotoPath(int position) {
		// Reads the full-size photo array, not the thumbnail array the adapter shows.
		String [] photoFiles = getResources().getStringArray(R.array.Gallery192381_photo_files);
		String photoFile = "";
    	
    	// An empty entry yields "", which every caller checks before using the path.
    	if (!"".equals(photoFiles[position])) {
            photoFile = "Gallery192381/gallery_920076_763754_192381/" + photoFiles[position];
        }
    	
    	return photoFile;
    }
    
    private Uri exportPhotoToPictures(int position, boolean setAsWallpaper) {
    	String photoFile = getPhotoPath(position);
    	File targetFileObj = null;
    	Uri targetFile = null;
    	String targetFileName = "";
    	String fileExtension = "";
    	
    	if (!"".equals(photoFile)) {
    		Uri photoFileUri = Uri.parse(photoFile);
    		if (photoFileUri != null) {
    			String photoFileName = photoFileUri.getLastPathSegment();
    			// The extension keeps its dot: "rose.jpg" gives ".jpg".
    			fileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
    			
    			// setAsWallpaper always passes true, so its copies are named "wallpaper" plus the
    			// photo's extension.
    			if (setAsWallpaper) {
    				if ((photoFileName != null) && (!"".equals(photoFileName))) {
            			fileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
            			targetFileName = "wallpaper";
            		}
            		else
            		{
            			fileExtension = ".jpg";
            			targetFileName = "wallpaper";
            		}
    			}
    			else
    			{
    				if ((photoFileName != null) && (!"".equals(photoFileName))) {
            			targetFileName = photoFileName;
            		}
            		else
            		{
            			fileExtension = ".jpg";
            			targetFileName = "image";
            		}
    			}
    			
        		File picturesFolder = null;
                // The public-directory call exists only from Froyo on; older builds build the same
                // Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                	picturesFolder = new File(Environment.getExternalStoragePublicDirectory(
                    		Environment.DIRECTORY_PICTURES),
                			File.separator + "Flores y Rosas de Amor");
                }
                else
                {
                	picturesFolder = new File(Environment.getExternalStorageDirectory() +
            			File.separator + "Pictures" + File.separator + "Flores y Rosas de Amor");
                }
                
        	   if (!picturesFolder.exists()) {
        		   picturesFolder.mkdirs();
        	   }
        	   
        	   targetFile = null;
        	   String baseDir = picturesFolder.getAbsolutePath();
        	   if (baseDir != null) {
        		   // uniqueFileUri picks a name not yet taken, so earlier exports are never
        		   // overwritten.
        		   targetFile = Uri.parse(uniqueFileUri(baseDir, targetFileName, fileExtension));
        		   if (targetFile != null) {
        			   targetFileObj = new File(targetFile.getPath());
        		   }
        	   }
        	   
        	   if  (targetFileObj != null) {
            	   try {
					// openFd opens the asset through a file descriptor; any IOException sends
					// control to the catch block, which nulls the URI.
					copyStream(getResources().getAssets().openFd(photoFile), targetFileObj);
	
					// Tell the media scanner about the new file so that it is immediately available to the user.
					Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetFile);
					sendBroadcast(scanFileIntent);
            	   } catch (IOException e) {
					e.printStackTrace();
					// A failed copy is no photo: no URI is returned for it.
					targetFile = null;
            	   }
        	   }
    		}
    	}
    	
    	return targetFile;
    }
    
    /**
    * Generates a unique file name for a file.
    * <p>
    * If <code>dir</code> already contains a file named <code>fileName</code>, a new file
    * name is generated by adding an integer to <code>fileName</code>
    * </p>
    *
    * @param dir Directory of the file
    * @param fileName Preferred name of the file
    * @param extension Extension of the file
    * @return A file:// URI of the new file
    */
   private static String uniqueFileUri(String dir, String fileName, String extension) {

       // Example: with wallpaper.jpg and wallpaper1.jpg present, n goes 1 then 2 and the result
       // ends in wallpaper2.jpg.
       int n = 0;

       File file = new File(dir, fileName + extension);
       String uniqueName = fileName + extension;

       while (file.exists()) {

           uniqueName = fileName + (++n) + extension;
           file = new File(dir, uniqueName);
       }

       // The path is joined as is, without encoding, and the caller hands it to Uri.parse.
       return "file://" + dir + File.separator + uniqueName;
   }

    /**
     * Copies the content of an asset to a File.
     *
     * @param assetFileDescriptor The asset to copy
     * @param file The destination file
     * @throws IOException
     */
	
   private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file)
			throws IOException {

		InputStream is = null;
		OutputStream os = null;

		try {
			// Copies in 8192-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			is = new BufferedInputStream(assetFileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));
			int size;
			while ((size = is.read(buffer)) != -1) {
				os.write(buffer, 0, size);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Closing in finally releases both streams after a failed copy too; errors are printed
			// and rethrown so the caller can treat the export as failed.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}    
   
   /**
    * Two paths: stream the asset straight to WallpaperManager, or export it and let the user
    * choose an app through an attach-data chooser.
    */
   private void setAsWallpaper(int position) {   
	    if (!wallpaperEnabled) {
	    	return;
	    }
	    
		// The direct path is taken only below Gingerbread and when WallpaperFallback is not
		// enabled.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperFallback.isEnabled())) {
	    	String photoFile = getPhotoPath(position);
	    	if (!"".equals(photoFile)) {
				try {
					// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast it triggers
					// shows the success toast.
					wallpaperSetPending = true;
					InputStream is = getResources().getAssets().open(photoFile);
					try {
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(is);
					} finally {
						// The asset stream is closed whether or not setStream succeeds.
						is.close();
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					// Reset on failure so a later change from elsewhere shows no success toast.
					wallpaperSetPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
	    }
	    else
	    {
	    	if (wallpaperEnabled) {
	        	String photoFile = getPhotoPath(position);
	        	if (!"".equals(photoFile)) {
	        		// The export makes a real file, because this path needs a MediaStore URI
	        		// rather than an asset.
	        		final Uri uri = exportPhotoToPictures(position, wallpaperEnabled);	
	        		if (uri == null) {
	        			Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	        			return;
	        		}

        			File exportedFile = new File(uri.getPath());
        			String path = exportedFile.getAbsolutePath();

                    // Looks up a MediaStore row with the exported file's path; if the media
                    // scanner has already indexed it, that row's id is reused, otherwise a new row
                    // is inserted.
                    Cursor cursor = getContentResolver().query(
        					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        					new String[] { MediaStore.Images.Media._ID },
        					MediaStore.Images.Media.DATA + "=? ",
        					new String[] { path }, null);
                    Uri targetUri = null;
                    if (cursor != null && cursor.moveToFirst() ) {
                    	int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    	targetUri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    else if (exportedFile.exists())
                    {
                    	ContentValues values = new ContentValues();
                    	values.put(MediaStore.Images.Media.DATA, path);
                    	// insert can return null; then no chooser is started and the method ends
                    	// without a message.
                    	targetUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                    	cursor.close();
                    }
                    
                    if (targetUri != null) {
	                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	                    intent.setDataAndType(targetUri, "image/*");
	                    intent.putExtra("mimeType", "image/*");
	                    // The chosen app needs these grants to read the MediaStore URI.
	                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	            		
	                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
	                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	                    
	                    
		                getActivityTitleForAnalytics();
		                
		                try {
			                startActivity(chooserIntent);
			                // Returns once the chooser starts; the exception is the only way on.
			                return;
		                }
		                catch (ActivityNotFoundException ex)
		                {
		                	// No activity handles the chooser: fall back to another way of setting the wallpaper.
		                	if (WallpaperFallback.canHandle()) {
			                	WallpaperFallback.handle(this);
		                	}
		                	else
		                	{
		                		try {
						        	if (!"".equals(photoFile)) {
										wallpaperSetPending = true;
										InputStream is = getResources().getAssets().open(photoFile);
										try {
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											wallpaperManager.setStream(is);
										} finally {
											is.close();
										}
										getActivityTitleForAnalytics();
						        	}
								} catch (IOException e) {
									wallpaperSetPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
								catch (NullPointerException ex2) {
									return;
								}
		                	}
						}
	                }
	        	}
	    	}
	    }
	}

	@Override
	public void onPhotoSelected(int position) {
        try {
        	// The detail activity is loaded by name; if that fails, the catch below leaves the tap
        	// without effect.
        	Intent intent = new Intent(this, Class.forName("cyrobex.deamor.romanticas.Gallery192381_Content"));
        	// prevent Content activity from stacking on top of itself
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// The tapped position goes under the key "index_position".
    		intent.putExtra("index_position", position);

        	IntentLauncher.start(this, intent);
        } catch (ClassNotFoundException ex) {
        	
        }
	}
}
