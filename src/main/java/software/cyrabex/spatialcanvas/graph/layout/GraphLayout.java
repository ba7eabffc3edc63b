package software.cyrabex.spatialcanvas.graph.layout;

import jakarta.annotation.Nonnull;

import java.util.List;

import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;

/**
 * Result of a {@link GraphLayoutEngine}.
 *
 * @param nodes
 * 		Laid-out nodes.
 * @param edges
 * 		Laid-out edges.
 */
public record GraphLayout(@Nonnull List<GraphNodeItem> nodes, @Nonnull List<GraphEdgeItem> edges) {
}
