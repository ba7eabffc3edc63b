package software.cyrabex.spatialcanvas.render;

import jakarta.annotation.Nonnull;

import javafx.scene.Node;

import software.cyrabex.spatialcanvas.content.ContentItem;

/**
 * Renders a single content item instance.
 *
 * @param <T>
 * 		Type of content handled.
 * @param <N>
 * 		Type of scene graph node produced.
 */
public interface ContentRenderer<T extends ContentItem, N extends Node> {
	/**
	 * @return New node instance for this renderer.
	 */
	@Nonnull
	N createNode();

	/**
	 * Updates node position, styles, etc. based on the bound item.
	 *
	 * @param context
	 * 		Render context.
	 * @param item
	 * 		Content item.
	 * @param node
	 * 		Target node.
	 */
	void updateNode(@Nonnull RenderContext context, @Nonnull T item, @Nonnull N node);

	/**
	 * Clears transient state before returning node to the pool.
	 *
	 * @param node
	 * 		Node to reset.
	 */
	default void resetNode(@Nonnull N node) {}
}
