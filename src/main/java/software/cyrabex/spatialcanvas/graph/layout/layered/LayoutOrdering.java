package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.cyrabex.spatialcanvas.graph.Graph;
import software.cyrabex.spatialcanvas.graph.GraphEdgeSpec;
import software.cyrabex.spatialcanvas.graph.GraphNodeSpec;

/**
 * Resolves the deterministic order in which layouts see a graph's nodes and edges.
 */
public interface LayoutOrdering {
	/**
	 * @param graph
	 * 		Graph to order.
	 *
	 * @return Ordered nodes and edges with their priorities.
	 */
	@Nonnull
	OrderedGraphContent resolve(@Nonnull Graph graph);

	/**
	 * @return Insertion ordering: nodes and edges as the graph gives them, each one's priority its index.
	 */
	@Nonnull
	static LayoutOrdering canonical() {
		return graph -> {
			Map<Object, Integer> nodePriorities = new HashMap<>();
			Map<Object, Integer> edgePriorities = new HashMap<>();
			for (int i = 0; i < graph.nodes().size(); i++)
				nodePriorities.put(graph.nodes().get(i).key(), i);
			for (int i = 0; i < graph.edges().size(); i++)
				edgePriorities.put(graph.edges().get(i).key(), i);
			return new OrderedGraphContent(graph.nodes(), graph.edges(), Map.copyOf(nodePriorities), Map.copyOf(edgePriorities));
		};
	}

	/**
	 * @param nodes
	 * 		Ordered nodes.
	 * @param edges
	 * 		Ordered edges.
	 * @param nodePriorities
	 * 		Node priority by key; lower comes first.
	 * @param edgePriorities
	 * 		Edge priority by key; lower comes first.
	 */
	record OrderedGraphContent(@Nonnull List<GraphNodeSpec<?>> nodes,
							   @Nonnull List<GraphEdgeSpec<?>> edges,
							   @Nonnull Map<Object, Integer> nodePriorities,
							   @Nonnull Map<Object, Integer> edgePriorities) implements GraphFunctions {
	}
}
