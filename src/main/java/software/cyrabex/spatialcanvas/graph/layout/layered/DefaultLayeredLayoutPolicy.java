package software.cyrabex.spatialcanvas.graph.layout.layered;

/**
 * Default {@link LayeredLayoutPolicy}.
 *
 * <p>
 * Feedback edges are not routed and do not use bottom anchors.
 */
public final class DefaultLayeredLayoutPolicy implements LayeredLayoutPolicy
{
	/**
	 * Shared default singleton.
	 */
	public static final DefaultLayeredLayoutPolicy INSTANCE = new DefaultLayeredLayoutPolicy();

	/**
	 * Private so INSTANCE is the only instance; the policy holds no state and can be shared.
	 */
	private DefaultLayeredLayoutPolicy()
	{
	}

	@Override
	public boolean routeFeedbackEdges()
	{
		// Feedback-edge geometry is not routed.
		return false;
	}

	@Override
	public boolean useBottomAnchorsForFeedbackEdges()
	{
		// Feedback edges do not use bottom-anchor path routing.
		return false;
	}
}
