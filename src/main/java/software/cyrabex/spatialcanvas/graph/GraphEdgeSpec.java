package software.cyrabex.spatialcanvas.graph;

import jakarta.annotation.Nonnull;

import software.cyrabex.spatialcanvas.content.EdgeArrowVisibility;
import software.cyrabex.spatialcanvas.content.EdgeShape;

/**
 * Directed edge of a {@link Graph}.
 *
 * @param key
 * 		Key, unique within its graph.
 * @param sourceKey
 * 		Key of the source node.
 * @param targetKey
 * 		Key of the target node.
 * @param value
 * 		Caller's payload.
 * @param shape
 * 		How the laid-out edge is drawn.
 * @param arrowVisibility
 * 		Which ends show an arrow.
 * @param <T>
 * 		Payload type.
 */
public record GraphEdgeSpec<T>(@Nonnull Object key,
							   @Nonnull Object sourceKey,
							   @Nonnull Object targetKey,
							   T value,
							   @Nonnull EdgeShape shape,
							   @Nonnull EdgeArrowVisibility arrowVisibility) {
}
