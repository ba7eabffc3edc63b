package software.cyrabex.spatialcanvas.graph;

import jakarta.annotation.Nonnull;

/**
 * Node of a {@link Graph}.
 *
 * @param key
 * 		Key, unique within its graph.
 * @param value
 * 		Caller's payload.
 * @param preferredWidth
 * 		Width the layout gives the node.
 * @param preferredHeight
 * 		Height the layout gives the node.
 * @param <T>
 * 		Payload type.
 */
public record GraphNodeSpec<T>(@Nonnull Object key, T value, double preferredWidth, double preferredHeight) {
}
