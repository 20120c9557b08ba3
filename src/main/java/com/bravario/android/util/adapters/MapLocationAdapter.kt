/*
 * Shows each map location as a card in a RecyclerView, with each card hosting a face fragment
 * placed in the card's container through the activity's fragment manager. New locations are
 * appended through updateLocations, which diffs the old list against the combined one with
 * MapLocationDiffCallback and sends the changes to the adapter. Binding removes any fragment left
 * in a recycled card before adding a new one, and hands the shared like/dislike fragment to it.
 */
package com.bravario.android.util.adapters

import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bravario.android.R
import com.bravario.android.data.model.MapLocation
import com.bravario.android.fragments.FaceFragment
import com.bravario.android.fragments.FacesViewLikeDislikeFragment
import com.bravario.android.util.AppLog

class MapLocationAdapter(
    mapLocations: List<MapLocation>,
    context: FragmentActivity,
    mFacesViewLikeDislikeFragment: FacesViewLikeDislikeFragment
) : RecyclerView.Adapter<MapLocationAdapter.CardViewHolder>() {

    private val activity: FragmentActivity = context
    @JvmField
    var locations: List<MapLocation> = mapLocations
    private val facesFragment : FacesViewLikeDislikeFragment = mFacesViewLikeDislikeFragment
    private val tag = "SAM"


    companion object {
        @JvmStatic
        fun updateLocations(newData: ArrayList<MapLocation>, adapter: MapLocationAdapter) {
            val oldData = adapter.locations

            // New data goes after the old data, so 3 old and 2 new locations give a list of 5 with
            // the old 3 first.
            val newLocations = oldData + newData

            val result:DiffUtil.DiffResult = DiffUtil.calculateDiff(MapLocationDiffCallback(oldData, newLocations))
            // The list is replaced before dispatching, so the item counts the RecyclerView reads
            // during the notifications match the new list.
            adapter.setLocations(newLocations)
            result.dispatchUpdatesTo(adapter)
        }
    }

    private fun setLocations(mapLocations: List<MapLocation>) {
        this.locations = mapLocations
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.sam_item_card, parent, false)
        return CardViewHolder(itemView)

    }

    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val fragmentManager = activity.supportFragmentManager
        val location = locations[position]
        AppLog.logVerbose(tag, "Loading $position fragment for ${location.username}")
        // A recycled holder's container still has the id from its previous card, so that card's
        // fragment is found and removed first.
        val previousFragment = fragmentManager.findFragmentById(holder.container.id)
        if (previousFragment != null) {
            fragmentManager.beginTransaction().remove(previousFragment).commit()
        }
        // The container gets a new id of its own, and the new fragment is placed by that id. (The
        // thread clock gave cards bound within one millisecond the same id, and their fragments
        // one container.)
        val newContainerKey = ViewCompat.generateViewId()
        holder.container.id = newContainerKey

        var distance : Double = -1.0
        // A location at exactly 0.0, 0.0 counts as having no position and gets -1.0; for example
        // (0.0, 12.5) still uses location.distance.
        if (!(location.latitude == 0.0 && location.longitude == 0.0))
            distance = location.distance
        val newFragment = FaceFragment.newInstanceWithDistance(location.username,distance)
        newFragment.cardFragment = facesFragment
        fragmentManager.beginTransaction().replace(newContainerKey, newFragment).commit()
    }

    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: FrameLayout

        init {
            // The non-null assertion throws if the inflated card layout has no view with the
            // container id.
            container = itemView.findViewById<FrameLayout>(R.id.container)!!
        }
    }
}
