package software.cyrabex.spatialcanvas.graph.layout.layered;

/**
 * Behaviour flags of the layered layout pipeline.
 */
public interface LayeredLayoutPolicy {
	/**
	 * @return Whether edges running backward in the resolved node order are marked feedback edges and
	 * routed through outer columns.
	 */
	boolean routeFeedbackEdges();

	/**
	 * @return Whether routed feedback edges leave their source from its bottom rather than its top.
	 */
	boolean useBottomAnchorsForFeedbackEdges();
}
