/*
 * Tells DiffUtil how two lists of map locations differ. Items count as the same card when their
 * usernames match, and as unchanged only when the whole MapLocation objects are equal, so a
 * username whose other fields differ is reported as changed.
 */
package com.bravario.android.util.adapters

import android.support.v7.util.DiffUtil
import com.bravario.android.data.model.MapLocation

internal class MapLocationDiffCallback(private val oldList: List<MapLocation>, private val newList: List<MapLocation>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].username == newList[newItemPosition].username
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]

    }
}
