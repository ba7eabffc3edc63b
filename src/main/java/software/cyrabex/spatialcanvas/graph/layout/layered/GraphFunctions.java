/*
 * Gives records that carry priority maps lookups that fail fast: a key absent from its map raises
 * IllegalArgumentException naming the key instead of returning null.
 */
package software.cyrabex.spatialcanvas.graph.layout.layered;

import jakarta.annotation.Nonnull;

import java.util.Map;

public interface GraphFunctions
{
	@Nonnull
	Map<Object, Integer> nodePriorities();

	@Nonnull
	Map<Object, Integer> edgePriorities();

	default int nodePriority(@Nonnull Object nodeKey)
	{
		Integer value = nodePriorities().get(nodeKey);
		if (value == null)
			throw new IllegalArgumentException("Unknown node key: " + nodeKey);
		return value;
	}

	default int edgePriority(@Nonnull Object edgeKey)
	{
		Integer value = edgePriorities().get(edgeKey);
		if (value == null)
			throw new IllegalArgumentException("Unknown edge key: " + edgeKey);
		return value;
	}
}
