package software.cyrabex.spatialcanvas.graph.layout.layered;

/**
 * Layered layout policy that routes feedback edges and uses bottom anchors for them.
 */
public final class BackEdgeAwareLayeredLayoutPolicy implements LayeredLayoutPolicy {
	/**
	 * Shared policy instance.
	 */
	public static final BackEdgeAwareLayeredLayoutPolicy INSTANCE = new BackEdgeAwareLayeredLayoutPolicy();

	/**
	 * The private constructor keeps INSTANCE as the only instance; the policy holds no state.
	 */
	private BackEdgeAwareLayeredLayoutPolicy() {
	}

	/**
	 * Both answers are constant true, so every layout using this policy routes feedback edges with
	 * bottom anchors.
	 */
	@Override
	public boolean routeFeedbackEdges() {
		return true;
	}

	@Override
	public boolean useBottomAnchorsForFeedbackEdges() {
		return true;
	}
}
