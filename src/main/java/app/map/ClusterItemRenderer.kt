/*
 * Draws each route step as its own map marker, building the icon bitmap with an IconGenerator that
 * wraps a single ImageView. The constructor sizes that view and installs a ringed background. For
 * each item, onBeforeClusterItemRendered then resizes the view, swaps the background and renders a
 * bitmap. The view and generator are shared across all items, so each call must overwrite every
 * setting the previous item changed. Clustering is switched off, so every item is drawn on its
 * own.
 */
package app.map

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.SparseArray
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.directions.ArrivalStep
import app.directions.StepClusterItem
import com.rensatix.android.umn_transit.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator

class ClusterItemRenderer(
        private val context: Context,
        map: GoogleMap,
        clusterManager: ClusterManager<StepClusterItem>
) : DefaultClusterRenderer<StepClusterItem>(context, map, clusterManager) {

    /**
     * Both objects are reused for every marker, so a size or background set for one item stays in
     * place for the next unless it is overwritten.
     */
    private val iconGenerator = IconGenerator(context.applicationContext)
    private val imageView = ImageView(context.applicationContext)
    /**
     * Width and height read the same dimension, so the default icon is square.
     */
    private val iconWidth = context.resources.getDimension(R.dimen.marker_default).toInt()
    private val iconHeight = context.resources.getDimension(R.dimen.marker_default).toInt()

    private val iconCache = SparseArray<BitmapDescriptor>()
    /**
     * Reassigned on every buildBackground call, so it always points at the inner layer of the most
     * recently built background.
     */
    private lateinit var innerDot: ShapeDrawable
    /**
     * init must set this before calling buildBackground, because the ring width is derived from
     * it; left at 0 the inset would be 0 pixels.
     */
    private var density = 0f

    init {
        density = context.resources.displayMetrics.density
        // The same LayoutParams object is later changed in place by onBeforeClusterItemRendered
        // rather than replaced.
        imageView.layoutParams = ViewGroup.LayoutParams(iconWidth, iconHeight)

        iconGenerator.setContentView(imageView)
        iconGenerator.setBackground(buildBackground())
        imageView.setPadding(0, 0, 0, 0)
    }

    override fun onBeforeClusterItemRendered(item: StepClusterItem, markerOptions: MarkerOptions) {

        // Arrival steps get the destination marker size and a transparent background instead of
        // the ring; other steps get the default size and the ring back.
        if(item.step is ArrivalStep) {
            val destinationHeight = context.resources.getDimension(R.dimen.destination_marker).toInt()
            val destinationWidth = context.resources.getDimension(R.dimen.destination_marker).toInt()
            // The fields are changed in place, so the next makeIcon call measures the view at the
            // destination size.
            imageView.layoutParams.width = destinationWidth
            imageView.layoutParams.height = destinationHeight
            iconGenerator.setBackground(ColorDrawable(Color.TRANSPARENT))
        } else {
            imageView.layoutParams.width = iconWidth
            imageView.layoutParams.height = iconHeight
            // A fresh ring is built here because an earlier arrival step may have left the
            // transparent background installed.
            iconGenerator.setBackground(buildBackground())
        }

        imageView.setImageResource(item.iconRes)
        // The bitmap reflects whatever size, background and image the shared view holds at this
        // moment.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())).title(item.title)
    }

    // Hue runs from 220 for small clusters down to 0 once the size reaches 300
    override fun getColor(clusterSize: Int): Int {
        val hueRange = 220.0f
        val sizeRange = 300.0f
        val size = clusterSize.toFloat().coerceAtMost(sizeRange)
        // Hue falls off quadratically with size: size 0 gives 220, size 150 gives 0.25 × 220 = 55,
        // and any size of 300 or more gives 0.
        val hue = (sizeRange - size) * (sizeRange - size) / (sizeRange * sizeRange) * hueRange
        // Saturation is fixed at 1 and value at 0.6, so only the hue varies with cluster size.
        return Color.HSVToColor(floatArrayOf(hue, 1f, .6f))
    }

    override fun shouldRenderAsCluster(cluster: Cluster<StepClusterItem>): Boolean {
        // Always false, so markers are never merged, however close together they are.
        return false
    }

    private fun buildBackground(): LayerDrawable {
        innerDot = ShapeDrawable(OvalShape())
        val outline = ShapeDrawable(OvalShape())
        outline.paint.setColor(ContextCompat.getColor(context, R.color.stop_marker_outline))
        val background = LayerDrawable(arrayOf<Drawable>(outline, innerDot))
        // The stroke is 3 dp in pixels; for example, density 2.0 gives 6 px.
        val strokeWidth = (density * 3.0f).toInt()
        // Layer 1 is the inner dot. Insetting it on all sides leaves a band of the outline oval
        // visible as a ring, strokeWidth pixels wide.
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth)
        return background
    }

}
