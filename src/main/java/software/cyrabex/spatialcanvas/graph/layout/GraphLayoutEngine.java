package software.cyrabex.spatialcanvas.graph.layout;

import jakarta.annotation.Nonnull;

import software.cyrabex.spatialcanvas.graph.Graph;

/**
 * Computes node boxes and edge paths for a graph.
 */
public interface GraphLayoutEngine {
	/**
	 * @param graph
	 * 		Graph to lay out.
	 *
	 * @return Laid-out nodes and edges.
	 */
	@Nonnull
	GraphLayout layout(@Nonnull Graph graph);
}
