/*
 * Builds an eight-node graph whose edges use all three edge shapes, lays it out with the layered
 * engine and shows the result in a JavaFX window. Nodes are drawn by hand as rectangles with text
 * labels, while edges get their nodes from a renderer looked up in a RenderFactory. Every node box
 * and edge path is also printed to standard output. Last, the canvas is shifted so the union of
 * all item bounds starts one margin in from the window corner, and the scene is sized to that
 * union plus a margin on each side.
 */
package software.cyrabex.spatialcanvas.example;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import software.cyrabex.spatialcanvas.BoundingBox;
import software.cyrabex.spatialcanvas.SpatialCanvas;
import software.cyrabex.spatialcanvas.content.ContentItem;
import software.cyrabex.spatialcanvas.content.EdgeArrowVisibility;
import software.cyrabex.spatialcanvas.content.EdgeShape;
import software.cyrabex.spatialcanvas.content.GraphEdgeItem;
import software.cyrabex.spatialcanvas.content.GraphNodeItem;
import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;
import software.cyrabex.spatialcanvas.graph.layout.GraphLayout;
import software.cyrabex.spatialcanvas.graph.layout.LayeredGraphLayoutEngine;
import software.cyrabex.spatialcanvas.render.ContentRenderer;
import software.cyrabex.spatialcanvas.render.EdgeRenderer;
import software.cyrabex.spatialcanvas.render.RenderContext;
import software.cyrabex.spatialcanvas.render.RenderFactory;

/**
 * Lays out a small graph with {@link LayeredGraphLayoutEngine} and shows it on a {@link SpatialCanvas}.
 */
public class GraphExample extends Application {
	/**
	 * Space between the content extent and the window edge, kept on every side.
	 */
	private static final double MARGIN = 40;

	/**
	 * @param args
	 * 		Command line arguments, handed to JavaFX.
	 */
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(@Nonnull Stage stage) {
		List<GraphNodeSpec<?>> nodes = new ArrayList<>();
		for (String key : List.of("a", "b", "c", "d", "e", "f", "g", "h"))
			nodes.add(new GraphNodeSpec<>(key, key.toUpperCase(), 80, 40));
		// Edge endpoints refer to the node keys "a" to "h" made just above.
		List<GraphEdgeSpec<?>> edges = List.of(
				edge("a", "b", EdgeShape.ORTHOGONAL), // fork
				edge("a", "c", EdgeShape.ORTHOGONAL),
				edge("b", "d", EdgeShape.ORTHOGONAL), // join
				edge("c", "d", EdgeShape.ORTHOGONAL),
				edge("d", "e", EdgeShape.ORTHOGONAL),
				edge("a", "e", EdgeShape.ORTHOGONAL), // skips two ranks
				edge("e", "b", EdgeShape.ORTHOGONAL), // closes the cycle b -> d -> e -> b
				edge("c", "f", EdgeShape.STRAIGHT),
				edge("d", "g", EdgeShape.QUADRATIC),
				edge("f", "h", EdgeShape.ORTHOGONAL));
		GraphLayout layout = new LayeredGraphLayoutEngine().layout(new Graph(nodes, edges));

		SpatialCanvas canvas = new SpatialCanvas();
		for (GraphNodeItem node : layout.nodes()) {
			BoundingBox bounds = node.bounds();
			System.out.println("node " + node.spec().key() + " " + bounds);
			Rectangle box = new Rectangle(bounds.x(), bounds.y(), bounds.width(), bounds.height());
			box.setFill(Color.LIGHTSTEELBLUE);
			box.setStroke(Color.STEELBLUE);
			// The baseline sits 8 right of the box's left edge and 4 below its centre, so a
			// 40-high box at y 0 puts it at 24; the text is the upper-cased key stored as the
			// node's value.
			Text label = new Text(bounds.x() + 8, bounds.centerY() + 4, String.valueOf(node.spec().value()));
			canvas.getChildren().addAll(box, label);
		}

		RenderFactory factory = new RenderFactory();
		// Only edges get a renderer; node boxes come from the loop above.
		factory.register(GraphEdgeItem.class, new EdgeRenderer<>());
		RenderContext context = RenderContext.of(canvas);
		for (GraphEdgeItem edge : layout.edges()) {
			System.out.println("edge " + edge.spec().key() + " " + edge.shape() + " " + edge.points().stream()
					.map(point -> "(" + point.getX() + ", " + point.getY() + ")")
					.collect(Collectors.joining(" ")));
			// The cast holds only while the renderer found for these items is the EdgeRenderer
			// registered above.
			@SuppressWarnings("unchecked")
			ContentRenderer<GraphEdgeItem, Node> renderer = (ContentRenderer<GraphEdgeItem, Node>) factory.getRenderer(edge, context);
			Node edgeNode = renderer.createNode();
			// updateNode needs the node made by createNode, so the two calls keep this order.
			renderer.updateNode(context, edge, edgeNode);
			canvas.getChildren().add(edgeNode);
		}

		// Edges count toward the extent as well, so paths that run outside the node boxes still
		// fit in the window.
		List<ContentItem> items = new ArrayList<>(layout.nodes());
		items.addAll(layout.edges());
		BoundingBox extent = BoundingBox.from(items);
		// With an extent starting at x -60 the shift is 100, which puts the left-most content at
		// scene x 40.
		canvas.setTranslateX(MARGIN - extent.x());
		canvas.setTranslateY(MARGIN - extent.y());
		stage.setTitle("spatialcanvas example");
		stage.setScene(new Scene(new Pane(canvas), extent.width() + MARGIN * 2, extent.height() + MARGIN * 2, Color.WHITE));
		stage.show();
	}

	@Nonnull
	private static GraphEdgeSpec<?> edge(@Nonnull String source, @Nonnull String target, @Nonnull EdgeShape shape) {
		// The key joins both endpoint keys, giving for example "a->b"; the payload is null and
		// only the target end shows an arrow.
		return new GraphEdgeSpec<>(source + "->" + target, source, target, null, shape, EdgeArrowVisibility.TARGET);
	}
}
