package software.cyrabex.spatialcanvas.content;

import jakarta.annotation.Nonnull;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

/**
 * Laid-out graph node.
 *
 * @param spec
 * 		Node specification.
 * @param bounds
 * 		Node box.
 */
public record GraphNodeItem(@Nonnull GraphNodeSpec<?> spec, @Nonnull BoundingBox bounds) implements ContentItem {
}
