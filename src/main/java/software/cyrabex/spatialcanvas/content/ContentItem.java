package software.cyrabex.spatialcanvas.content;

import jakarta.annotation.Nonnull;

import software.cyrabex.spatialcanvas.BoundingBox;

/**
 * Item placed on a canvas.
 */
public interface ContentItem {
	/**
	 * @return Item bounds in canvas coordinates.
	 */
	@Nonnull
	BoundingBox bounds();

	/**
	 * @return Key used to look up the item's renderer. By default the item's class.
	 */
	@Nonnull
	default Object typeKey() {
		return getClass();
	}
}
