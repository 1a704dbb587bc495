/*
 * Shows blocked contacts from `results` as rows of name and number, each with an unblock button.
 * Tapping unblock deletes a UserModel rebuilt from that row's name and number through
 * DatabaseHandler. It then removes the row from the in-memory list and redraws the whole list, so
 * the click handler alone keeps the list and the database in step.
 */
package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.sdsmdg.tastytoast.TastyToast

import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.cydelia.kwaitcaller.R

/**
 * `results` is the adapter's only data source and is changed in place by unblocking, so a caller
 * holding the same list sees rows disappear.
 */
class BlockedAdapter(internal var mContext: Context, internal var results: ArrayList<UserModel>) : RecyclerView.Adapter<BlockedAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater
    /**
     * Created once per adapter and used only by the unblock click handler.
     */
    var db: DatabaseHandler? = DatabaseHandler(mContext)

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedAdapter.ViewHolder {
        val v = mInflater.inflate(R.layout.blocked_custom_row, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: BlockedAdapter.ViewHolder, position: Int) {

        holder.tvBlockedName.text = results.get(position).name
        holder.tvBlockedNumber.text = results.get(position).phoneNumber

    }

    override fun getItemCount(): Int {
        return results.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal var tvBlockedNumber: TextView
        internal var btnUnblock: Button
        internal var tvBlockedName: TextView

        init {
            tvBlockedNumber = itemView.findViewById(R.id.tv_blocked_number) as TextView
            btnUnblock = itemView.findViewById(R.id.btn_unblock) as Button
            tvBlockedName = itemView.findViewById(R.id.tv_blocked_name) as TextView

            btnUnblock.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (view === btnUnblock) {

                // A second tap before the list relays out has no position; the row is already gone.
                if (adapterPosition == RecyclerView.NO_POSITION) return

                // The model carries only name and number, and both must be non-null, otherwise the
                // `!!` on the next line throws before anything is deleted.
                val name = results.get(adapterPosition).name
                val phoneNumber = results.get(adapterPosition).phoneNumber

                val model = UserModel(name!!, phoneNumber!!)
                this@BlockedAdapter.db!!.deleteContact(model)


                // The database delete runs first, and the list entry is dropped only after it
                // returns. notifyDataSetChanged rebinds every row because the positions after the
                // removed one shift down by one.
                results.remove(results.get(adapterPosition))
                this@BlockedAdapter.notifyDataSetChanged()
                TastyToast.makeText(mContext, mContext.getString(R.string.unblocked), TastyToast.LENGTH_LONG,TastyToast.SUCCESS).show()

            }
        }
    }


}
