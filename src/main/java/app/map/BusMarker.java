/*
 * Builds and refreshes one Google Maps marker for a tracked vehicle: its position, a title with an
 * optional capacity figure, a localized snippet about schedule deviation and update age, and a
 * rotated icon. The constructor adds a hidden marker and then calls updateMarker, which does all
 * the drawing; update copies fresh vehicle data in and runs updateMarker again. The icon is either
 * a route-coloured tint of the shared base drawable or one of eight shared bitmaps picked by the
 * vehicle's icon index, chosen per call from the rider settings. show, hide and remove only act on
 * the underlying map marker.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import app.banner.Route;
import app.banner.Vehicle;
import app.transit.Rider;

import com.rensatix.android.umn_transit.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Wraps one map marker for a Vehicle. Icons and the base drawable are static and shared by
 * every instance, so setIcons or setBaseDrawable must run before markers are built or updated.
 */
public class BusMarker {
    /**
     * Used for index 0, for any index outside 1..7, and in place of any numbered icon that was
     * never set.
     */
    private static Bitmap defaultIcon;
    private static Bitmap icon1;
    private static Bitmap icon2;
    private static Bitmap icon3;
    private static Bitmap icon4;
    private static Bitmap icon5;
    private static Bitmap icon6;
    private static Bitmap icon7;
    private static Drawable baseDrawable;

    private final Context context;
    private final Marker marker;
    private final Vehicle bus;
    /**
     * Read on every updateMarker call, so snippet and route-colour choices follow the current
     * settings at redraw time.
     */
    private Rider settings;

    public BusMarker(Context context, Vehicle bus, GoogleMap map, Rider settings, String title) {
        this.context = context;
        this.bus = bus;
        this.settings = settings;

        // The marker starts hidden, so the caller must call show() to display it; zIndex 1 draws
        // it above markers left at the default z-index of 0.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(bus.getPosition())
                .title(title)
                .zIndex(1.0f)
                .visible(false);

        if (!settings.isSnippetDisabled())
            markerOptions.snippet(buildSnippet());

        this.marker = map.addMarker(markerOptions);

        // Replaces the plain title given to MarkerOptions with one that may carry a capacity
        // suffix, and sets the icon and anchor, which MarkerOptions did not.
        updateMarker(title);
    }

    /**
     * The bearing is the rotation in degrees. The route only picks the multiply colour. This
     * changes the shared baseDrawable's colour filter, and baseDrawable must be set first.
     */
    private Bitmap createTintedIcon(int bearing, Route route) {
        // The canvas matches the drawable's intrinsic size, so the tinted icon keeps the
        // drawable's own proportions.
        Bitmap bitmap = Bitmap.createBitmap(baseDrawable.getIntrinsicWidth(),
                baseDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A vehicle whose route lookup returned null is drawn blue.
        int color = route != null ? route.getColor() : Color.BLUE;
        // MULTIPLY scales each pixel by the route colour, so white parts take the colour and dark
        // parts stay dark; the filter stays on the shared drawable until the next call replaces
        // it.
        baseDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        baseDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        baseDrawable.draw(canvas);

        Matrix matrix = new Matrix();
        // Bearings above 180 are mirrored horizontally before rotating, so a westward vehicle, say
        // at 270, is drawn flipped and then turned 270 degrees rather than simply turned.
        if (bearing > 180)
            matrix.postScale(-1, 1);

        matrix.postRotate(bearing);
        // Creating the bitmap with a matrix gives a new bitmap sized to the rotated bounds; the
        // true flag filters it so rotated edges are smoothed.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        return bitmap;
    }

    /**
     * Picks the shared icon for the given index and returns a mirrored-and-rotated copy, using the
     * same bearing rule as createTintedIcon.
     */
    private static Bitmap getRotatedIcon(int bearing, int marker) {
        Bitmap icon;
        switch (marker) {
            case 1:
                icon = icon1;
                break;
            case 2:
                icon = icon2;
                break;
            case 3:
                icon = icon3;
                break;
            case 4:
                icon = icon4;
                break;
            case 5:
                icon = icon5;
                break;
            case 6:
                icon = icon6;
                break;
            case 7:
                icon = icon7;
                break;
            case 0:
            default:
                icon = defaultIcon;
        }

        // Fall back to the default icon if this one was never set.
        if (icon == null) {
            icon = defaultIcon;
        }

        Matrix matrix = new Matrix();
        if (bearing > 180)
            matrix.postScale(-1, 1);

        matrix.postRotate(bearing);

        icon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(),
                matrix, true);

        return icon;
    }

    /**
     * The deviation text is added only while the status age is below 300. Deviation 0 gives the
     * on-time string, -9999 the unknown string, and any other value its magnitude in minutes plus
     * late or early, so 3 gives "3 minute" with the plural suffix and then the late string. The
     * update age then reads: 0 is just now, 1 to 59 is that number of seconds ago, 60 to 119 is
     * one minute ago, and 150 becomes 150 / 60 = 2 mins ago.
     */
    private String buildSnippet() {
        String minLate = " " + context.getString(R.string.late);
        String minEarly = " " + context.getString(R.string.early);

        StringBuilder snippet = new StringBuilder();
        if (bus.getStatusAge() < 300) {
            if (bus.getDeviation() == 0) {
                snippet.append(context.getString(R.string.on_time));
            } else if (bus.getDeviation() == -9999) {
                snippet.append(context.getString(R.string.unknown));
            } else {
                snippet.append(Math.abs(bus.getDeviation()));
                snippet.append(" ");
                snippet.append(context.getString(R.string.minute));
                // A magnitude of 1 keeps the singular word.
                if (Math.abs(bus.getDeviation()) > 1)
                    snippet.append(context.getString(R.string.plural_character));

                if (bus.getDeviation() > 0) {
                    snippet.append(minLate);
                } else {
                    snippet.append(minEarly);
                }
            }

            snippet.append(", ");
        }
        snippet.append(context.getString(R.string.updated));
        snippet.append(" ");
        if (bus.getSecondsSinceUpdate() == 0) {
            snippet.append(context.getString(R.string.just_now));
        } else if (bus.getSecondsSinceUpdate() < 60) {
            snippet.append(bus.getSecondsSinceUpdate());
            snippet.append(context.getString(R.string.plural_character));
            snippet.append(" ");
            snippet.append(context.getString(R.string.ago_str));
        } else if (bus.getSecondsSinceUpdate() < 120) {
            snippet.append(context.getString(R.string.one_minute_ago));
        } else {
            snippet.append(bus.getSecondsSinceUpdate() / 60);
            snippet.append(" ");
            snippet.append(context.getString(R.string.mins_ago));
        }
        return snippet.toString();
    }

    /**
     * A null argument leaves that slot's earlier bitmap in place, so the icons can be set in
     * several partial calls.
     */
    public static void setIcons(Bitmap icon0, Bitmap icon1, Bitmap icon2, Bitmap icon3, Bitmap icon4,
                                Bitmap icon5, Bitmap icon6, Bitmap icon7) {
        if (icon0 != null)
            BusMarker.defaultIcon = icon0;
        if (icon1 != null)
            BusMarker.icon1 = icon1;
        if (icon2 != null)
            BusMarker.icon2 = icon2;
        if (icon3 != null)
            BusMarker.icon3 = icon3;
        if (icon4 != null)
            BusMarker.icon4 = icon4;
        if (icon5 != null)
            BusMarker.icon5 = icon5;
        if (icon6 != null)
            BusMarker.icon6 = icon6;
        if (icon7 != null)
            BusMarker.icon7 = icon7;
    }

    /**
     * A null drawable is ignored and the previous one is kept.
     */
    public static void setBaseDrawable(Drawable d) {
        if (d != null)
            BusMarker.baseDrawable = d;
    }

    private void updateMarker(String title) {
        // Read before any marker changes so that an info window showing at the start can be opened
        // again at the end.
        boolean hasFocus = marker.isInfoWindowShown();
        boolean snippetDisabled = settings.isSnippetDisabled();
        marker.setPosition(bus.getPosition());
        StringBuilder builder = new StringBuilder();
        builder.append(title);
        // For a title "12" with capacity 40, the title becomes "12 (40% " plus the full string and
        // ")".
        if (bus.hasCapacity())
            builder.append(" (" + bus.getCapacity() + "% " + context.getString(R.string.full) + ")");
        marker.setTitle(builder.toString());
        if (!snippetDisabled)
            marker.setSnippet(buildSnippet());

        // The route-colours setting decides between a tint of the base drawable and one of the
        // indexed icons.
        if (settings.useRouteColors()) {
            Route route = settings.getRoute(bus.getRouteId());
            Bitmap icon = createTintedIcon(bus.getBearing(), route);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        } else {

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(getRotatedIcon(bus.getBearing(), bus.getIconIndex())));
        }

        // Centring the anchor keeps the vehicle's position at the icon's middle whatever its
        // rotated size is.
        marker.setAnchor(0.5f, 0.5f);

        if (hasFocus)
            marker.showInfoWindow();
    }

    public Vehicle getBus() {
        return bus;
    }

    public void hide() {
        marker.setVisible(false);
    }

    public void remove() {
        marker.remove();
    }

    public void show() {
        marker.setVisible(true);
    }

    /**
     * Copies the new data into the held Vehicle instead of replacing the reference, then
     * redraws.
     */
    public void update(Vehicle bus, String title) {
        this.bus.update(bus);
        updateMarker(title);
    }
}
