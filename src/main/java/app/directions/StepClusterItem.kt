/*
 * Map cluster item that wraps a route Step together with the position, title, snippet and icon
 * that the clustering library reads.
 */
package app.directions

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class StepClusterItem() : ClusterItem {
    /**
     * Only the secondary constructor sets these, so on an instance built with no arguments,
     * getPosition, getTitle or getSnippet throws until they are set.
     */
    private lateinit var position: LatLng
    private lateinit var title: String
    private lateinit var snippet: String
    lateinit var step: Step
    /**
     * Drawable resource id of the marker icon; -1 means none. Only the full constructor sets it.
     */
    var iconRes: Int = -1
        private set

    constructor(
        position: LatLng, title: String, snippet: String, iconRes: Int,
        step: Step
    ) : this() {
        this.position = position
        this.title = title
        this.snippet = snippet
        this.iconRes = iconRes
        this.step = step
    }

    override fun getPosition(): LatLng = position

    override fun getTitle(): String = title

    override fun getSnippet(): String = snippet
}
