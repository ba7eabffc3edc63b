package software.cyrabex.spatialcanvas.render;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;

import software.cyrabex.spatialcanvas.content.ContentItem;

/**
 * Renderer lookup by item type and LOD.
 */
public class RenderFactory {
	/**
	 * Type keys are matched exactly with equals. A Class key matches no subclass.
	 */
	private final Map<Object, ContentRenderer<?, ?>> defaultRenderers = new HashMap<>();
	private final Map<Object, Map<Integer, ContentRenderer<?, ?>>> lodRenderers = new HashMap<>();

	/**
	 * Registers default renderer for type key.
	 *
	 * @param typeKey
	 * 		Item type key.
	 * @param renderer
	 * 		Renderer.
	 */
	public void register(@Nonnull Object typeKey, @Nonnull ContentRenderer<?, ?> renderer) {
		defaultRenderers.put(typeKey, renderer);
	}

	/**
	 * Registers default renderer for concrete class type.
	 *
	 * @param type
	 * 		Renderer type.
	 * @param renderer
	 * 		Renderer.
	 * @param <T>
	 * 		Content type.
	 * @param <N>
	 * 		Node type.
	 */
	public <T extends ContentItem, N extends Node> void register(@Nonnull Class<T> type, @Nonnull ContentRenderer<T, N> renderer) {
		// The cast selects the Object-keyed overload rather than recursing into this one.
		register((Object) type, renderer);
	}

	/**
	 * Registers LOD specific renderer.
	 *
	 * @param typeKey
	 * 		Item type key.
	 * @param lodLevel
	 * 		LOD level.
	 * @param renderer
	 * 		Renderer.
	 */
	public void register(@Nonnull Object typeKey, int lodLevel, @Nonnull ContentRenderer<?, ?> renderer) {
		// Registering the same type and LOD again replaces the earlier renderer.
		lodRenderers.computeIfAbsent(typeKey, o -> new HashMap<>()).put(lodLevel, renderer);
	}

	/**
	 * Registers LOD specific renderer.
	 *
	 * @param type
	 * 		Renderer type.
	 * @param lodLevel
	 * 		LOD level.
	 * @param renderer
	 * 		Renderer.
	 * @param <T>
	 * 		Content type.
	 * @param <N>
	 * 		Node type.
	 */
	public <T extends ContentItem, N extends Node> void register(@Nonnull Class<T> type,
																 int lodLevel,
																 @Nonnull ContentRenderer<T, N> renderer) {
		register((Object) type, lodLevel, renderer);
	}

	/**
	 * Resolves an item + active LOD to a renderer.
	 *
	 * @param item
	 * 		Content item.
	 * @param lodLevel
	 * 		LOD level.
	 *
	 * @return Renderer or {@code null} when no compatible renderer has been registered.
	 */
	@Nullable
	public ContentRenderer<?, ?> getRenderer(@Nonnull ContentItem item, int lodLevel) {
		// Lookup uses item.typeKey(), so a Class registration only matches items whose typeKey
		// returns that exact class.
		return getRenderer(item.typeKey(), lodLevel);
	}

	/**
	 * Convenience overload using {@link RenderContext}.
	 *
	 * @param item
	 * 		Content item.
	 * @param context
	 * 		Render context containing LOD.
	 *
	 * @return Renderer or {@code null} when no compatible renderer has been registered.
	 */
	@Nullable
	public ContentRenderer<?, ?> getRenderer(@Nonnull ContentItem item, @Nonnull RenderContext context) {
		return getRenderer(item.typeKey(), context.lodLevel());
	}

	/**
	 * Resolves renderer by raw type key + active LOD.
	 *
	 * @param typeKey
	 * 		Item type key.
	 * @param lodLevel
	 * 		Active LOD level.
	 *
	 * @return Renderer or {@code null} when no compatible renderer has been registered.
	 */
	@Nullable
	public ContentRenderer<?, ?> getRenderer(@Nonnull Object typeKey, int lodLevel) {
		// An exact LOD override wins, otherwise the default is used. There is no fallback to a
		// nearby LOD, and null comes back if neither is registered.
		Map<Integer, ContentRenderer<?, ?>> overrides = lodRenderers.get(typeKey);
		if (overrides != null) {
			ContentRenderer<?, ?> override = overrides.get(lodLevel);
			if (override != null)
				return override;
		}
		return defaultRenderers.get(typeKey);
	}
}
