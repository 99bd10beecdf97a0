package com.dalsaLix.ui.daily_checkin

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.Theme

/**
 * What a checked-in day gives, on a screen of its own: the benefit rows of the daily check-in
 * sheet, whose see-features row opens the premium screen. The sheet that opened it closed first,
 * so it is shown again when this screen closes.
 */
class DailyCheckInBenefitsFragment(
    private val bottomSheet: DailyCheckInBottomSheet,
) : MvpFragment(), AdapterDelegate {

    override fun onCreateView(context: Context): View {
        with(actionBar) {
            setBackButtonImage(R.drawable.ic_ab_back)
            setAllowOverlayTitle(true)
            setTitle(forkString(R.string.daily_checkin_benefits_header))
            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    if (id == -1) finishFragment()
                }
            })
        }
        val listView = SimpleRecyclerListView(context, this).apply { setSections() }
        return FrameLayout(context).apply {
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray))
            addView(listView)
        }
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items += DailyCheckInHelper.getBenefitItems(goToFeatures = {
            presentFragment(ForkPremiumFragment("daily_checkin"))
        }).filterIsInstance<SimpleItem>()
    }

    override fun onFragmentDestroy() {
        super.onFragmentDestroy()
        bottomSheet.show()
    }
}
