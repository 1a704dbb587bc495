/*
 * Lists caller names in a RecyclerView, one row per entry of a JSONArray, with each row built from
 * the incoming-call dialog layout.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.cydelia.kwaitcaller.R

import org.json.JSONArray

class IncomingCallAdapter(internal var mContext: Context, internal var namesList: JSONArray) : RecyclerView.Adapter<IncomingCallAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IncomingCallAdapter.ViewHolder {
        val v = mInflater.inflate(R.layout.icomming_call_dialog, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: IncomingCallAdapter.ViewHolder, position: Int) {

        // Each entry is read as an integer and passed to setText(Int), which treats it as a string
        // resource id, so entries must be resource ids rather than text. A non-numeric entry makes
        // getInt throw a JSONException.
        holder.tvName.setText(namesList.getInt(position))

    }

    override fun getItemCount(): Int {
        return namesList.length()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal var tvName: TextView

        init {

            tvName = itemView.findViewById(R.id.caller_names)

        }

        override fun onClick(view: View) {

        }
    }

}
