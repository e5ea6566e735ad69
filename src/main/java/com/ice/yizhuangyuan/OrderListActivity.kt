/*
 * Shows the signed-in user's orders as swipeable pages, with a row of tab labels above them.
 * onCreate sets the layout and status bar, wires the back button, then posts the stored user_id to
 * the server. The success callback reads an integer "role" and fills the shared fragments list
 * with OrderListFragment pages in tab order, installs the adapter, and binds each tab label to a
 * pager index. A page-change listener calls initTab before coloring the selected label, so exactly
 * one label is highlighted. The pages exist only after the request succeeds.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.fragment.OrderListFragment
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_order_list.*
import org.json.JSONObject

/**
 * The pager and the tab labels are built from the role returned by the server, not from anything
 * fixed in the layout.
 */
class OrderListActivity : BaseActivity() {
    /**
     * Holds the pages in display order, so a fragment's list index is also the pager position its
     * tab label selects. It is filled only inside the request callback, one entry per page.
     */
    private var fragments: ArrayList<Fragment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        // Tints the status bar white, passing 50 as the library's alpha argument for the tint.
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        // Runs before the network request, so the back button works while the role is still
        // loading.
        initView()
        getUserInfo()
    }

    /**
     * Looks up the user's role and builds the pages from it. Nothing else in the activity triggers
     * page setup, so the pager stays empty until this request succeeds.
     */
    private fun getUserInfo() {
        val map = HashMap<String, String?>()
        val sharedPreferenceUtil = SharedPreferenceUtil.init(this@OrderListActivity)
        // The id is read from shared preferences and sent as-is. The map is typed to accept a null
        // value.
        map["user_id"] = sharedPreferenceUtil.get("user_id")

        HttpUtil.post(this@OrderListActivity, "mobile/user/userMsg", map, object :
                HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                // Parses the raw response body. getInt throws a JSONException if "role" is absent
                // or cannot be read as an integer.
                val jsonObject = JSONObject(data)
                // Only roles 1 to 4 match a branch below. Any other value leaves the pager with no
                // adapter and the tabs with no click listeners.
                val role = jsonObject.getInt("role")
                // Roles 3 and 4 have no parent-pay tab, so they get three pages instead of four
                when (role) {
                    // Role 1 gets four pages and all four tab labels, at positions 0 to 3.
                    1 -> {
                        // ViewPager keeps this many pages alive on each side of the current one. A
                        // limit of 3 with four pages means every page stays created while the user
                        // switches tabs.
                        viewPager.offscreenPageLimit = 3
                        // Page keys are passed as strings, in the same order as the tab labels:
                        // "1" at position 0 through "4" at position 3.
                        fragments.add(OrderListFragment.getInstance("1"))
                        fragments.add(OrderListFragment.getInstance("2"))
                        fragments.add(OrderListFragment.getInstance("3"))
                        fragments.add(OrderListFragment.getInstance("4"))
                        // The adapter is set only after the list is filled, so it sees all pages
                        // at once.
                        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this@OrderListActivity, fragments)
                        // Each label jumps straight to its page. Setting currentItem also fires
                        // onPageSelected, which recolors the labels.
                        tv_no_pay.setOnClickListener {
                            viewPager.currentItem = 0
                        }
                        tv_parent_pay.setOnClickListener {
                            viewPager.currentItem = 1
                        }
                        tv_complete.setOnClickListener {
                            viewPager.currentItem = 2
                        }
                        tv_cancel.setOnClickListener {
                            viewPager.currentItem = 3
                        }
                        // Only onPageSelected does work here. The scroll callbacks are required by
                        // the interface and left empty.
                        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrollStateChanged(state: Int) {
                            }

                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {
                            }

                            // Fires for both swipes and label taps. Resetting every label first
                            // keeps only the newly selected one colored with colorPrimary.
                            override fun onPageSelected(position: Int) {
                                when (position) {
                                    0 -> {
                                        initTab()
                                        tv_no_pay.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    1 -> {
                                        initTab()
                                        tv_parent_pay.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    2 -> {
                                        initTab()
                                        tv_complete.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    3 -> {
                                        initTab()
                                        tv_cancel.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                }
                            }

                        })
                    }
                    // Role 2 builds the same four pages, label bindings and highlighting as role
                    // 1.
                    2 -> {
                        viewPager.offscreenPageLimit = 3
                        fragments.add(OrderListFragment.getInstance("1"))
                        fragments.add(OrderListFragment.getInstance("2"))
                        fragments.add(OrderListFragment.getInstance("3"))
                        fragments.add(OrderListFragment.getInstance("4"))
                        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this@OrderListActivity, fragments)
                        tv_no_pay.setOnClickListener {
                            viewPager.currentItem = 0
                        }
                        tv_parent_pay.setOnClickListener {
                            viewPager.currentItem = 1
                        }
                        tv_complete.setOnClickListener {
                            viewPager.currentItem = 2
                        }
                        tv_cancel.setOnClickListener {
                            viewPager.currentItem = 3
                        }
                        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrollStateChanged(state: Int) {
                            }

                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {
                            }

                            override fun onPageSelected(position: Int) {
                                when (position) {
                                    0 -> {
                                        initTab()
                                        tv_no_pay.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    1 -> {
                                        initTab()
                                        tv_parent_pay.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    2 -> {
                                        initTab()
                                        tv_complete.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    3 -> {
                                        initTab()
                                        tv_cancel.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                }
                            }

                        })
                    }
                    3 -> {
                        // Roles 3 and 4 hide this label, yet initTab still sets its color. That
                        // has no visible effect while the label is gone.
                        tv_parent_pay.visibility = View.GONE
                        // With three pages, a limit of 2 again keeps every page alive.
                        viewPager.offscreenPageLimit = 2
                        fragments.add(OrderListFragment.getInstance("1"))
                        // Key "2" is skipped, so keys "3" and "4" move down to positions 1 and 2.
                        fragments.add(OrderListFragment.getInstance("3"))
                        fragments.add(OrderListFragment.getInstance("4"))
                        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this@OrderListActivity, fragments)
                        tv_no_pay.setOnClickListener {
                            viewPager.currentItem = 0
                        }
                        tv_complete.setOnClickListener {
                            // Positions shift here compared with role 1. For example, tapping
                            // tv_complete selects index 1, which holds the fragment for key "3".
                            viewPager.currentItem = 1
                        }
                        tv_cancel.setOnClickListener {
                            viewPager.currentItem = 2
                        }
                        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrollStateChanged(state: Int) {
                            }

                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {
                            }

                            // Only positions 0 to 2 exist for this role, so the mapping ends at
                            // tv_cancel for position 2.
                            override fun onPageSelected(position: Int) {
                                when (position) {
                                    0 -> {
                                        initTab()
                                        tv_no_pay.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    1 -> {
                                        initTab()
                                        tv_complete.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    2 -> {
                                        initTab()
                                        tv_cancel.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                }
                            }

                        })
                    }
                    // Role 4 repeats the role 3 layout: parent-pay label hidden, pages "1", "3"
                    // and "4", and the same index mapping.
                    4 -> {
                        tv_parent_pay.visibility = View.GONE
                        tv_parent_pay.visibility = View.GONE
                        viewPager.offscreenPageLimit = 2
                        fragments.add(OrderListFragment.getInstance("1"))
                        fragments.add(OrderListFragment.getInstance("3"))
                        fragments.add(OrderListFragment.getInstance("4"))
                        // The same three-page list goes to the adapter, so swipe order matches the
                        // visible labels: tv_no_pay, tv_complete, tv_cancel.
                        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this@OrderListActivity, fragments)
                        tv_no_pay.setOnClickListener {
                            viewPager.currentItem = 0
                        }
                        tv_complete.setOnClickListener {
                            viewPager.currentItem = 1
                        }
                        tv_cancel.setOnClickListener {
                            viewPager.currentItem = 2
                        }
                        // Highlights the label for the selected page using the three-page
                        // positions, the same as for role 3.
                        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrollStateChanged(state: Int) {
                            }

                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {
                            }

                            override fun onPageSelected(position: Int) {
                                when (position) {
                                    0 -> {
                                        initTab()
                                        tv_no_pay.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    1 -> {
                                        initTab()
                                        tv_complete.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                    2 -> {
                                        initTab()
                                        tv_cancel.setTextColor(resources.getColor(R.color.colorPrimary))
                                    }
                                }
                            }

                        })
                    }
                }
            }

        })
    }

    /**
     * Resets every tab label, including a hidden one, to opaque black.
     */
    fun initTab() {
        // Each onPageSelected branch calls this before setting one label to colorPrimary. That
        // ordering is what leaves a single highlighted label.
        tv_no_pay.setTextColor(Color.BLACK)
        tv_parent_pay.setTextColor(Color.BLACK)
        tv_complete.setTextColor(Color.BLACK)
        tv_cancel.setTextColor(Color.BLACK)
    }

    /**
     * Only wires the back button, which closes the activity. Pages and tab behaviour are set up
     * later, in getUserInfo.
     */
    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
    }
}
