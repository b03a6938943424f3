// Stand-in for the Flutter engine's FlutterFragment: a fragment bound to an engine from
// FlutterEngineCache. It shows a plain FrameLayout (black when opaque, clear when transparent);
// when asked to handle back presses it sends "popRoute" to Dart on "flutter/navigation".
package io.flutter.embedding.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

public class FlutterFragment extends Fragment {
  private static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
  private static final String ARG_RENDER_MODE = "flutterview_render_mode";
  private static final String ARG_TRANSPARENCY_MODE = "flutterview_transparency_mode";
  private static final String ARG_HANDLE_BACK = "should_automatically_handle_on_back_pressed";

  private FlutterEngine engine;

  public FlutterFragment() {
  }

  public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
    return new CachedEngineFragmentBuilder(engineId);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    String engineId = requireArguments().getString(ARG_CACHED_ENGINE_ID);
    engine = FlutterEngineCache.getInstance().get(engineId);
    if (engine == null) {
      throw new IllegalStateException(
          "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '"
              + engineId + "'");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (requireArguments().getBoolean(ARG_HANDLE_BACK, false)) {
      final FlutterEngine boundEngine = engine;
      requireActivity().getOnBackPressedDispatcher().addCallback(this,
          new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
              new MethodChannel(boundEngine.getDartExecutor(), "flutter/navigation")
                  .invokeMethod("popRoute", null);
            }
          });
    }
  }

  /**
   * No FlutterView is attached and no lifecycle state is sent to the engine here, unlike the real
   * fragment, which renders the engine's frames and reports resumed, paused and similar states to
   * Dart.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(requireContext());
    String transparency = requireArguments().getString(ARG_TRANSPARENCY_MODE);
    boolean transparent = TransparencyMode.transparent.name().equals(transparency);
    root.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.BLACK);
    return root;
  }

  public static class CachedEngineFragmentBuilder {
    private final String engineId;
    private RenderMode renderMode = RenderMode.surface;
    private TransparencyMode transparencyMode = TransparencyMode.transparent;
    private boolean shouldAutomaticallyHandleOnBackPressed = false;

    CachedEngineFragmentBuilder(String engineId) {
      this.engineId = engineId;
    }

    public CachedEngineFragmentBuilder renderMode(RenderMode renderMode) {
      this.renderMode = renderMode;
      return this;
    }

    public CachedEngineFragmentBuilder transparencyMode(TransparencyMode transparencyMode) {
      this.transparencyMode = transparencyMode;
      return this;
    }

    public CachedEngineFragmentBuilder shouldAutomaticallyHandleOnBackPressed(boolean handle) {
      this.shouldAutomaticallyHandleOnBackPressed = handle;
      return this;
    }

    public FlutterFragment build() {
      Bundle args = new Bundle();
      args.putString(ARG_CACHED_ENGINE_ID, engineId);
      // The render mode is stored but never read in this stub; the real FlutterFragment uses it to
      // pick a SurfaceView or a TextureView for its FlutterView.
      args.putString(ARG_RENDER_MODE, renderMode == null ? null : renderMode.name());
      args.putString(ARG_TRANSPARENCY_MODE,
          transparencyMode == null ? null : transparencyMode.name());
      args.putBoolean(ARG_HANDLE_BACK, shouldAutomaticallyHandleOnBackPressed);
      FlutterFragment fragment = new FlutterFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
