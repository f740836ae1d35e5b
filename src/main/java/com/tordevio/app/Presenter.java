/*
 * Binds values into views found under a root view: text, Yes/No for booleans, numbers, and time
 * windows in a date pattern. A null value hides a view and its companion view. The constructors
 * that take a root view also inject the LoadManager through the application's object graph. The
 * other two constructors leave mRootView null, so id-based methods need a root-view instance.
 * linkify adds several Linkify passes to one TextView: e-mail, load references, web URLs split
 * into internal or external by an identity-supplied regex, then phone numbers.
 */
package com.tordevio.app;

import android.graphics.Color;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.TimeWindow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class Presenter {

  private static final String LOG_TAG = Presenter.class.getName();
  /**
   * Compile-time switch that gates the load-link pass in linkify.
   */
  protected static final boolean LINK_LOADS = true;

  /**
   * Filled only by the object-graph injection in the root-view constructors; linkify dereferences
   * it.
   */
  @Inject 
  protected LoadManager mLoadManager;

  protected SimpleDateFormat dateFormat;
  protected View mRootView;

  protected Presenter() {
    // Abbreviated weekday, month/day without zero padding, and 24-hour time, in the default
    // locale.
    this.dateFormat = new SimpleDateFormat("EEE M/d HH:mm");
  }

  public Presenter(View rootView) {
    this.mRootView = rootView;
    this.dateFormat = new SimpleDateFormat("EEE M/d HH:mm");
    ((Application)(mRootView.getContext().getApplicationContext())).getObjectGraph().inject(this);
  }

  public Presenter(SimpleDateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  public Presenter(View rootView, SimpleDateFormat dateFormat) {
    // Chains to set the format first; injection needs mRootView's context, so the root view is
    // assigned before it.
    this(dateFormat);
    this.mRootView = rootView;
    ((Application)(mRootView.getContext().getApplicationContext())).getObjectGraph().inject(this);
  }

  public void hide(int viewId) {
    hide(mRootView.findViewById(viewId));
  }

  public void show(int viewId) {
    show(mRootView.findViewById(viewId));
  }

  /**
   * Hide specified view and other view if {@code value} is null. Otherwise return false.
   */
  public boolean hideIfNull(int viewId, int otherViewId, Object value) {
    // A true result tells callers such as setOrHide to skip setting the text.
    if (value == null) {
      hide(viewId);
      hide(otherViewId);
      return true;
    }
    return false;
  }

  /**
   * On a non-null value neither view is made visible, so views hidden by an earlier null stay
   * hidden until show is called.
   */
  public void setOrHide(int viewId, int otherViewId, CharSequence text) {
    if (!hideIfNull(viewId, otherViewId, text)) {
      setText(viewId, text);
    }
  }

  public void setOrHide(int viewId, int otherViewId, Boolean value) {
    if (!hideIfNull(viewId, otherViewId, value)) {
      setText(viewId, value);
    }
  }

  public void setOrHide(int viewId, int otherViewId, Number value) {
    if (!hideIfNull(viewId, otherViewId, value)) {
      setText(viewId, value);
    }
  }

  public void setOrHide(int viewId, int otherViewId, TimeWindow value) {
    if (!hideIfNull(viewId, otherViewId, value)) {
      setText(viewId, value);
    }
  }

  public void setText(int viewId, CharSequence text) {
    ((TextView)mRootView.findViewById(viewId)).setText(text);
  }

  public void setText(int viewId, Number n) {
    // n must be non-null; the setOrHide overloads guard this.
    setText(viewId, n.toString());
  }

  public void setText(int viewId, Boolean b) {
    // Unboxes b, so it must be non-null.
    setText(viewId, b ? "Yes" : "No");
  }

  public void setText(int viewId, TimeWindow w) {
    // Objects.equals handles identical or null endpoints; equal endpoints give one timestamp,
    // otherwise "from - to".
    if (java.util.Objects.equals(w.getFrom(), w.getTo())) {
      setText(viewId, dateFormat.format(w.getFrom()));
    } else {
      setText(viewId, dateFormat.format(w.getFrom()) + " - " + dateFormat.format(w.getTo()));
    }
  }

  public void setFormatText(int viewId, int formatId, Object... args) {
    // formatId is a string resource used as the format string, filled with args in the default
    // locale.
    setText(
      viewId,
      String.format(
        mRootView.getContext().getString(formatId),
        args));
  }

  public String formatNull(Object o, String ifNull) {
    // For example, formatNull(null, "n/a") gives "n/a" and formatNull(5) gives "5".
    return o != null ? o.toString() : ifNull;
  }

  public String formatNull(Object o) {
    return formatNull(o, "");
  }

  public static void hide(View view) {
    // GONE also removes the view from layout, not just from sight.
    view.setVisibility(View.GONE);
  }

  public static void show(View view) {
    view.setVisibility(View.VISIBLE);
  }

  public static boolean hideIfNull(View view, Object value) {
    if (value == null) {
      hide(view);
      return true;
    }
    return false;
  }

  public static void setOrHide(TextView view, CharSequence text) {
    if (!hideIfNull(view, text)) {
      view.setText(text);
    }
  }

  /**
   * Look up the view with {@code viewId} and add links for e-mail addresses, loads of the
   * given {@code section}, web URLs and phone numbers.
   * 
   * The view must be a TextView; otherwise an UnsupportedOperationException is thrown.
   */
  public void linkify(int viewId, String section) {
    View view = mRootView.findViewById(viewId);
    // A missing view is ignored silently rather than treated as an error.
    if (view == null) {
      return;
    }
    if (!(view instanceof TextView)) {
      throw new UnsupportedOperationException(
          "View must be a text view to linkify: " + view.getClass().getName());
    }
    TextView textView = (TextView) view;
    // The tint color is parsed from a string, so an unparseable value makes parseColor throw.
    textView.setLinkTextColor(Color.parseColor(
        ((Application)textView.getContext().getApplicationContext()).getTintColor()));

    Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);

    if (LINK_LOADS) {
      Pattern loadLinkPattern = mLoadManager.getLoadLinkPattern();
      if (loadLinkPattern != null) {
        // Each matched load reference is appended to this section-specific URI prefix.
        Linkify.addLinks(textView, loadLinkPattern, "tordevio://" + section + "/loads/");
      }
    }

    // WEB_URL is recompiled case-insensitively so mixed-case schemes and hosts match.
    final Pattern webURLPattern = Pattern.compile(Patterns.WEB_URL.toString(), Pattern.CASE_INSENSITIVE);
    Linkify.MatchFilter genericMatchFilter = new Linkify.MatchFilter() {
      @Override
      public boolean acceptMatch(CharSequence s, int start, int end) {
        return true;
      }
    };
    Linkify.TransformFilter urlTransformFilter = new Linkify.TransformFilter() {
      @Override
      public String transformUrl(Matcher matcher, String match) {
        String[] schemes = {"http://", "https://"};
        boolean hasValidScheme = false;
        for (int k = 0; k < schemes.length; k++) {
          if (match.regionMatches(true, 0, schemes[k], 0, schemes[k].length())) {
            hasValidScheme = true;
            // If the scheme's case differs, normalize it to lower case
            if (!match.regionMatches(false, 0, schemes[k], 0, schemes[k].length())) {
              match = schemes[k] + match.substring(schemes[k].length());
            }
            break;
          }
        }
        if (!hasValidScheme) {
          match = schemes[0] + match;
        }
        return match;
      }
    };

    // If the identity has custom settings
    JsonObject custom = null;
    // Custom settings are optional; with no identity or no custom object, every URL opens in the
    // browser.
    if (Prefs.getIdentity(textView.getContext()) != null) {
      custom = Prefs.getIdentity(textView.getContext()).getCustom();
    }
    if (custom != null) {
      JsonElement portalUrlMatcher = custom.get("android_internal_url_regex");
      // If we have an internal URL matcher
      if (portalUrlMatcher != null) {
        final Pattern internalLinkMatcher = Pattern.compile(
            portalUrlMatcher.getAsString());
        Linkify.MatchFilter internalUrlMatchFilter = new Linkify.MatchFilter() {
          @Override
          public boolean acceptMatch(CharSequence s, int start, int end) {
            // find() on the matched substring means a partial regex match is enough to count as
            // internal.
            return internalLinkMatcher.matcher(s.subSequence(start, end)).find();
          }
        };
        Linkify.MatchFilter externalUrlMatchFilter = new Linkify.MatchFilter() {
          @Override
          public boolean acceptMatch(CharSequence s, int start, int end) {
            // Exact complement of the internal filter, so each URL is linked by exactly one of the
            // two passes below.
            return !internalUrlMatchFilter.acceptMatch(s, start, end);
          }
        };
        Linkify.TransformFilter internalUrlTransformFilter = new Linkify.TransformFilter() {
          @Override
          public String transformUrl(Matcher m, String match) {
            // Builds the portal path from groups 2, 3 and 4 of the WEB_URL matcher, joined with a
            // slash after group 2.
            return new StringBuilder(m.group(2)).append("/")
                .append(m.group(3)).append(m.group(4)).toString();
          }
        };
        // We handle both internal/external URLs
        Linkify.addLinks(textView, webURLPattern, "tordevio-portal://",
            internalUrlMatchFilter, internalUrlTransformFilter);
        Linkify.addLinks(textView, webURLPattern, "",
            externalUrlMatchFilter, urlTransformFilter);
      } else {
        // We default to open everything in web browser
        Linkify.addLinks(textView, webURLPattern, "",
            genericMatchFilter, urlTransformFilter);
      }
    } else {
      // We default to open everything in web browser
      Linkify.addLinks(textView, webURLPattern, "",
          genericMatchFilter, urlTransformFilter);
    }
    // Only these US-style layouts are linked, for example "(555) 123-4567" or "5551234567"; the
    // link becomes "tel:" plus the matched text.
    Pattern phonePattern = Pattern.compile(
        // ###-###-####
        "\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d"
        // (###)###-####, (###) ###-####, (###)-###-####
        + "|\\(\\d\\d\\d\\)[ -]?\\d\\d\\d-\\d\\d\\d\\d"
        // ##########
        + "|\\d{10}"
        // ###/###-####
        + "|\\d\\d\\d/\\d\\d\\d-\\d\\d\\d\\d"
        // #-###-###-####
        + "|\\d-\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d"
    );
    Linkify.addLinks(textView, phonePattern, "tel:");

  }

}
