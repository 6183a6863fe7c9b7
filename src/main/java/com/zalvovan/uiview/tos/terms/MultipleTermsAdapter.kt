/*
 * Shows a list of terms with a select-all row at position 0, followed by one checkbox row per
 * term. submitList inserts a blank TermsData as that header, and items returns the rows without
 * it. Ticking a row writes the new state into its TermsData and calls onCheck. It then reports the
 * required-rows state through onAllRequiredChecked, only when that state flips, and syncs the
 * header's checked flag. Clicking the header sets every row's flag and rebinds the whole list.
 */
package com.zalvovan.uiview.tos.terms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.termsofservice.R
import com.zalvovan.util.Utils

internal class MultipleTermsAdapter(
    private val onCheck: ((View, TermsData, Int, Boolean) -> Unit)? = null,
    private val onDetailClick: (View, TermsData, Int) -> Unit,
    private val onAllRequiredChecked: (Boolean) -> Unit,

) : ListAdapter<TermsData, MultipleTermsAdapter.AbstractViewHolder>(object : DiffUtil.ItemCallback<TermsData>() {
    /**
     * The checked flag is part of identity here, so DiffUtil treats a row whose checked state
     * differs as a different item rather than a changed one.
     */
    override fun areItemsTheSame(oldItem: TermsData, newItem: TermsData): Boolean {
        return (oldItem.isRequired == newItem.isRequired && oldItem.titleAndRequired == newItem.titleAndRequired)
                && oldItem.url == newItem.url
                && oldItem.checked == newItem.checked
    }

    override fun areContentsTheSame(oldItem: TermsData, newItem: TermsData): Boolean {
        return oldItem == newItem
    }
}) {
    // Copies the rows from position 1 on, skipping the header; the result is empty when only the
    // header or nothing has been submitted.
    val items: List<TermsData>
        get() = mutableListOf<TermsData>().apply {
            for (position: Int in 1 until itemCount) {
                add(getItem(position))
            }
        }

    // This is the value last sent to onAllRequiredChecked. Because it starts as false, an initial
    // false is never reported, and the first true is.
    private var latestRequiredAllChecked: Boolean = false

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_SELECT_ALL else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val viewHolder: AbstractViewHolder =
            if (viewType == VIEW_TYPE_SELECT_ALL) SelectAllViewHolder(parent) else ItemViewHolder(
                parent
            )
        return viewHolder
    }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        val model: TermsData = getItem(position)
        holder.bind(model)
    }

    // The header is inserted into the caller's own list, so submitting [A, B] turns that list into
    // [header, A, B] and itemCount becomes 3. A null list gets no header.
    override fun submitList(list: MutableList<TermsData>?) {
        list?.add(0, TermsData())
        super.submitList(list)
    }

    // Only the term rows are scanned; with just the header the loop never runs and the result is
    // true.
    private fun isAllChecked(): Boolean {
        var allChecked = true
        for (position: Int in 1 until itemCount) {
            if (position < itemCount && !getItem(position).checked) {
                allChecked = false
                break
            }
        }

        return allChecked
    }

    // The loop starts at 0, so the header row is checked too. The result is true when no required
    // row is unchecked, including for an empty list.
    fun isAllRequiredChecked(): Boolean{
        var allChecked: Boolean = true
        for (position: Int in 0 until itemCount) {
            if (getItem(position).isRequired) {
                if (!getItem(position).checked) {
                    allChecked = false
                    break
                }
            }
        }
        return allChecked
    }

    // The callback fires only on a transition, so repeated checks that leave the state unchanged
    // stay silent.
    private fun updateRequiredAllChecked() {
        val requiredAllChecked: Boolean = isAllRequiredChecked()
        if (requiredAllChecked != latestRequiredAllChecked) {
            latestRequiredAllChecked = requiredAllChecked
            onAllRequiredChecked(requiredAllChecked)
        }
    }

    inner class SelectAllViewHolder(parent: ViewGroup) :
        AbstractViewHolder(parent, R.layout.nm_tos_multiple_item_select_all) {
        private val checkBox: CheckBox = itemView.findViewById(R.id.nm_tos_select_all_checkbox)

        override fun bind(item: TermsData) {
            checkBox.isChecked = item.checked
            // On click, isChecked already holds the toggled value, and that value is applied to
            // every row.
            checkBox.setOnClickListener {
                setAllChecked(checkBox.isChecked)
            }
        }

        /**
         * This also sets the header's own flag, so it keeps the state just clicked when it is
         * rebound.
         */
        fun setAllChecked(isAllChecked: Boolean) {
            for (position: Int in 0 until itemCount) {
                getItem(position).checked = isAllChecked
            }
            // Rows off screen are not rebound, so the required-all state is checked here.
            updateRequiredAllChecked()
            notifyDataSetChanged()
        }

    }

    inner class ItemViewHolder(parent: ViewGroup) : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item) {
        internal val checkBox: CheckBox = itemView.findViewById(R.id.nm_tos_item_checkbox)
        private val detailButton: ImageButton = itemView.findViewById(R.id.nm_tos_item_detail_button)
        private var latestOrientation: Int = -1 // 초기값을 -1로 두어 orientation 변화 감지
        override fun bind(item: TermsData) {
            initCheckBox(item)
            initDetailButton(item)
        }

        private fun initCheckBox(item: TermsData) {
            checkBox.text = item.titleAndRequired
            // The previous bind's listener goes first, so setting this item's state cannot write
            // into the item the holder showed before.
            checkBox.setOnCheckedChangeListener(null)
            // No listener is attached yet, so restoring the state during bind does not call
            // onCheck or the sync logic.
            checkBox.isChecked = item.checked

            // 마지막 항목에만 하단 테두리 배경과 CheckBox의 하단 여백을 준다.
            val layoutParams: ViewGroup.LayoutParams? = checkBox.layoutParams
            val params: ViewGroup.MarginLayoutParams? = layoutParams as? ViewGroup.MarginLayoutParams
            // Only the final row, at itemCount - 1, gets the bottom border and the 8.5dp bottom
            // margin.
            if (adapterPosition == itemCount - 1) {
                checkBox.setBackgroundResource(R.drawable.nm_tos_multiple_item_background)
                params?.bottomMargin = Utils.dpToPixel(8.5f, itemView.context)
            } else {
                checkBox.setBackgroundResource(R.drawable.nm_tos_multiple_item_background_without_bottom_border)
                params?.bottomMargin = 0
            }
            checkBox.layoutParams = params

            // 텍스트 길이에 따라 CheckBox 높이 조절 함수
            fun adjustHeightByLineCount(){
                // For example, text that wraps to two lines makes the row 51dp tall, converted to
                // pixels; three or more lines give 69dp, and the text is capped at 3 lines.
                checkBox.height = when {
                    checkBox.lineCount >= 3 -> Utils.dpToPixel(69f, itemView.context)
                    checkBox.lineCount >= 2 -> Utils.dpToPixel(51f, itemView.context)
                    else -> Utils.dpToPixel(41f, itemView.context)
                }
                checkBox.maxLines = 3
            }

            val currentOrientation: Int = checkBox.resources.configuration.orientation


            //orientation 변경 이벤트는 CheckBox 레이아웃이 설정되어 있어야해서 post로 처리함
            if (checkBox.lineCount == 0 || latestOrientation != currentOrientation) {
                // lineCount is 0 until the text has been laid out, so in that case the measurement
                // waits for post. The same happens the first time this holder binds under a new
                // orientation.
                latestOrientation = currentOrientation
                checkBox.post {
                    adjustHeightByLineCount()
                }
            } else {
                adjustHeightByLineCount()
            }


            // The listener captures this bind's item. The NO_POSITION check ignores events from
            // holders that are no longer attached to a position.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnCheckedChangeListener
                }
                item.checked = isChecked
                onCheck?.invoke(buttonView, item, adapterPosition, isChecked)

                updateRequiredAllChecked()

                syncSelectAll()
            }
        }

        /**
         * The header's flag follows whether every term row is checked, and row 0 is redrawn only
         * when that flag flips. For example, unchecking one of three checked rows sets it to
         * false.
         */
        fun syncSelectAll() {
            val currentAllChecked: Boolean = isAllChecked()
            val lastAllChecked: Boolean = getItem(0).checked
            if (currentAllChecked != lastAllChecked) {
                getItem(0).checked = currentAllChecked
                notifyItemChanged(0)
            }
        }

        private fun initDetailButton(item: TermsData) {
            // The button is shown only when the item has content and a non-empty url.
            detailButton.visibility =
                if (!item.isExistContent || !item.url.isNotEmpty()) View.GONE else View.VISIBLE

            detailButton.setOnClickListener { view ->
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                onDetailClick(view, item, adapterPosition)
            }
        }
    }

    // This common base lets onBindViewHolder call bind without knowing the row type.
    abstract inner class AbstractViewHolder(parent: ViewGroup, layoutResId: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, null)) {

        abstract fun bind(item: TermsData)

    }

    companion object {
        /**
         * Position 0 uses VIEW_TYPE_SELECT_ALL and every other position uses VIEW_TYPE_ITEM.
         */
        private const val VIEW_TYPE_SELECT_ALL = 0
        private const val VIEW_TYPE_ITEM = 1
    }
}
