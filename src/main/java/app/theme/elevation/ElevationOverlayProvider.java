package app.theme.elevation;

import android.content.Context;

import com.quasatia.pianoquiz.R;

import attrs.ThemeAttrs;

/** Holds the theme values used for the elevation overlay applied to surfaces. */
public class ElevationOverlayProvider {

  /**
   * Math.round of 5.1000000000000005 evaluates to 5.
   */
  public static final int ROUNDED_CONSTANT = (int) Math.round(5.1000000000000005d);

  public final boolean elevationOverlayEnabled;
  public final int elevationOverlayColor;
  public final int elevationOverlayAccentColor;
  public final int colorSurface;
  public final float density;

  /**
   * Theme values and density are read once here, so a theme or display change needs a new
   * instance. Density is pixels per dp, for example 2.0.
   */
  public ElevationOverlayProvider(Context context) {
    this.elevationOverlayEnabled =
        ThemeAttrs.resolveBoolean(
            context, R.attr.elevationOverlayEnabled, false);

    this.elevationOverlayColor =
        colors.ThemeColors.resolveColor(context, R.attr.elevationOverlayColor, 0);

    this.elevationOverlayAccentColor =
        colors.ThemeColors.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);

    this.colorSurface = colors.ThemeColors.resolveColor(context, R.attr.colorSurface, 0);

    this.density = context.getResources().getDisplayMetrics().density;
  }
}
