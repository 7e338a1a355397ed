package cyrobex.deamor.romanticas;

/** Told which photo of a gallery was tapped. */
public interface PhotoClickListener {
	/**
	 * The position is the tapped item's index in the gallery.
	 */
	void onPhotoSelected(int position);
}
