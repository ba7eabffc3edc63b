package software.cyrabex.spatialcanvas;

/**
 * View state of a {@link SpatialCanvas}.
 */
public class ViewportState {
	private int lodLevel;

	/**
	 * @return Current LOD level.
	 */
	public int getLodLevel() {
		return lodLevel;
	}

	/**
	 * @param lodLevel
	 * 		New LOD level.
	 */
	public void setLodLevel(int lodLevel) {
		this.lodLevel = lodLevel;
	}
}
