package software.cyrabex.spatialcanvas;

import jakarta.annotation.Nonnull;

import javafx.scene.layout.Pane;

/**
 * Canvas that owns rendered content nodes and their viewport state.
 */
public class SpatialCanvas extends Pane {
	private final ViewportState viewportState = new ViewportState();

	/**
	 * @return Viewport state of this canvas.
	 */
	@Nonnull
	public ViewportState getViewportState() {
		return viewportState;
	}
}
