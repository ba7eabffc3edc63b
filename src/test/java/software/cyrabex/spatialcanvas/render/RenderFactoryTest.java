/*
 * Checks how RenderFactory looks up renderers by item type and level of detail. The renderer
 * registered without a level serves GraphEdgeItem at level 1. The one registered at level 2 is
 * returned while the viewport's LOD level is 2. A type with no registration gets null.
 */
package software.cyrabex.spatialcanvas.render;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.SpatialCanvas;
import software.cyrabex.spatialcanvas.content.EdgeArrowVisibility;
import software.cyrabex.spatialcanvas.content.EdgeShape;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

class RenderFactoryTest {
	@Test
	void lodOverrideWinsOnlyAtItsLevelAndUnregisteredTypesGetNull() {
		EdgeRenderer<GraphEdgeItem> standard = new EdgeRenderer<>();
		EdgeRenderer<GraphEdgeItem> detailed = new EdgeRenderer<>();
		RenderFactory factory = new RenderFactory();
		factory.register(GraphEdgeItem.class, standard);
		factory.register(GraphEdgeItem.class, 2, detailed);
		GraphEdgeItem edge = EdgeRendererTest.edge(EdgeShape.STRAIGHT, EdgeArrowVisibility.TARGET, 0, 0, 10, 10);
		SpatialCanvas canvas = new SpatialCanvas();

		canvas.getViewportState().setLodLevel(2);
		// A new RenderContext is made after each level change, and the lookup follows the canvas's
		// current level.
		assertSame(detailed, factory.getRenderer(edge, RenderContext.of(canvas)));
		canvas.getViewportState().setLodLevel(1);
		assertSame(standard, factory.getRenderer(edge, RenderContext.of(canvas)));
		GraphNodeItem node = new GraphNodeItem(new GraphNodeSpec<>("n", null, 10, 10), new BoundingBox(0, 0, 10, 10));
		// GraphNodeItem was never registered, so null comes back instead of either edge renderer.
		assertNull(factory.getRenderer(node, RenderContext.of(canvas)));
	}
}
