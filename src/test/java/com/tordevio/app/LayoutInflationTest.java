/*
 * Runs the test once for each (layout name, qualifier) pair from layouts(). Each run applies the
 * qualifier and builds a themed inflater whose factory replaces fragment tags. It then either
 * inflates the layout plainly or, when the data-binding mapper knows the layout, inflates it
 * through DataBindingUtil and checks each public instance field of the binding by reflection.
 */
package com.tordevio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each layout that a committed activity, fragment or dialog sets as its content view inflates with
 * the app theme (tablet variants too). A data-binding layout is inflated through DataBindingUtil,
 * so its view tags, the mapper and every view field of its hand-written binding are checked. A
 * {@code <fragment>} tag must name a Fragment class; the fragment itself is not started here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutInflationTest {

  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  /**
   * The name pattern puts both values into each test's name, so a tablet run reads
   * "activity_dashboard sw600dp".
   */
  @Parameters(name = "{0} {1}")
  public static Collection<Object[]> layouts() {
    List<Object[]> params = new ArrayList<>();
    for (String name : Arrays.asList(
        "activity_attachment_list", "activity_dashboard", "activity_image_capture",
        "activity_load_detail", "activity_load_list", "activity_load_work", "activity_nav",
        "activity_new_conversation", "activity_news_list", "activity_page_list",
        "activity_page_preview", "activity_rescan_request_detail", "activity_rescan_request_list",
        "activity_resend", "activity_settings", "activity_todo_list", "activity_video",
        "activity_video_library", "action_bar_drawer_list", "dashboard_card_load",
        "dashboard_card_messages", "dashboard_card_mytruck", "dialog_inmotion",
        "dialog_inmotion_consent", "dialog_inmotion_gps", "dialog_inmotion_gps_denied",
        "dialog_inmotion_mock_locations", "dialog_obey_traffic", "dialog_route_options",
        "fragment_document_detail", "fragment_load_detail", "fragment_load_identifier",
        "fragment_news_detail", "fragment_page_image", "fragment_page_list",
        "fragment_rescan_request_detail", "fragment_stop", "fragment_todo_list")) {
      params.add(new Object[] {name, ""});
    }
    for (String name : Arrays.asList("activity_dashboard", "activity_load_list", "activity_news_list")) {
      params.add(new Object[] {name, "sw600dp"});
    }
    return params;
  }

  private final String mName;
  private final String mQualifiers;

  public LayoutInflationTest(String name, String qualifiers) {
    mName = name;
    mQualifiers = qualifiers;
  }

  @Test
  public void inflatesWithAppTheme() throws Exception {
    if (!mQualifiers.isEmpty()) {
      // The leading plus adds sw600dp to the current qualifiers rather than replacing them.
      RuntimeEnvironment.setQualifiers("+" + mQualifiers);
    }
    // Theme attributes that the layouts reference resolve against AppTheme through this wrapper.
    Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    // Reads the generated R.layout field by reflection, so a name with no such layout fails with
    // NoSuchFieldException.
    int layoutId = R.layout.class.getField(mName).getInt(null);
    // cloneInContext gives a fresh inflater, because setFactory2 may be called only once per
    // inflater and the shared one could already hold a factory.
    LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
    inflater.setFactory2(new FragmentTagFactory());
    FrameLayout parent = new FrameLayout(context);

    // The mapper returns 0 for a name it does not know, which means a plain layout; that layout is
    // only inflated and checked for a non-null root.
    if (new DataBinderMapperImpl().getLayoutId("layout/" + mName + "_0") == 0) {
      assertNotNull(inflater.inflate(layoutId, parent, false));
      return;
    }
    ViewDataBinding binding = DataBindingUtil.inflate(inflater, layoutId, parent, false);
    assertNotNull(binding.getRoot());
    // Walks from the binding's own class up to ViewDataBinding, so fields declared in each class
    // in between are checked and ViewDataBinding's own fields are not.
    for (Class<?> c = binding.getClass(); c != ViewDataBinding.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
          // A null field fails with the layout and field name as the message.
          assertNotNull(mName + "." + field.getName(), field.get(binding));
        }
      }
    }
  }

  /** Stands a {@code <fragment>} tag in with an empty container after checking its class. */
  private static class FragmentTagFactory implements LayoutInflater.Factory2 {
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
      // Returning null for any other tag leaves the inflater to create that view as usual.
      if (!"fragment".equals(name)) {
        return null;
      }
      String fragmentClass = attrs.getAttributeValue(ANDROID_NS, "name");
      try {
        // The android:name value must name a loadable class that extends the androidx Fragment; a
        // framework Fragment subclass fails this assertion.
        assertTrue(fragmentClass, Fragment.class.isAssignableFrom(Class.forName(fragmentClass)));
      } catch (ClassNotFoundException e) {
        throw new AssertionError("no fragment class " + fragmentClass, e);
      }
      FrameLayout container = new FrameLayout(context);
      // The container takes the tag's android:id, so lookups by that id still find a view; a tag
      // without an id keeps NO_ID and fails the next assertion.
      container.setId(attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID));
      assertTrue(fragmentClass, container.getId() != View.NO_ID);
      return container;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
      return onCreateView(null, name, context, attrs);
    }
  }
}
