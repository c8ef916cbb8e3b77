/*
 * Feeds an expandable list with countries as groups and their Location entries as children, found
 * by looking up each country name in places. Group and child views reuse convertView when one is
 * given and are inflated otherwise.
 */
package it.tallarel.android.fenix2.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import it.tallarel.android.fenix2.R
import twitter4j.Location

class LocationsAdapter(private val countries: List<String>, private val places: Map<String, List<Location>?>) : BaseExpandableListAdapter() {
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupCount(): Int {
        return countries.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A country with no entry or a null list has zero children.
        return places[countries[groupPosition]]?.size ?: 0
    }

    override fun getGroup(groupPosition: Int): String {
        return countries[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Location? {
        return places[countries[groupPosition]]?.get(childPosition)
    }

    override fun getGroupId(groupPosition: Int): Long {
        // All groups share id 0, consistent with hasStableIds returning false.
        return 0
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The child id is the location's woeid, or -1 when no child is found.
        return getChild(groupPosition, childPosition)?.woeid?.toLong() ?: -1
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?:
                LayoutInflater.from(parent.context).inflate(R.layout.trends_location_group, parent, false)
        (view as TextView).text = countries[groupPosition]
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val place = getChild(groupPosition, childPosition)
        val view = convertView ?:
                LayoutInflater.from(parent.context).inflate(R.layout.trends_location_child, parent, false)
        if (place != null) {
            (view as TextView).text = place.name
        }
        return view
    }
}
