package software.cyrabex.spatialcanvas.render;

import jakarta.annotation.Nonnull;

import software.cyrabex.spatialcanvas.SpatialCanvas;

/**
 * Renderer execution context.
 *
 * @param canvas
 * 		Owning canvas.
 * @param lodLevel
 * 		Current LOD level.
 */
public record RenderContext(@Nonnull SpatialCanvas canvas, int lodLevel) {
	/**
	 * Builds context from canvas state.
	 *
	 * @param canvas
	 * 		Canvas.
	 *
	 * @return Context.
	 */
	@Nonnull
	public static RenderContext of(@Nonnull SpatialCanvas canvas) {
		// The LOD level is captured once. Later viewport changes are not seen by this context.
		return new RenderContext(canvas, canvas.getViewportState().getLodLevel());
	}
}
