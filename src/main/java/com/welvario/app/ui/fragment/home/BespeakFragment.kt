/*
 * Appointment-booking screen for one goods item, with a form that becomes a result panel after a
 * successful submit. initView fills the item summary from the arguments and observes the
 * store-address and submit-result LiveData from BespeakViewModel. It also wires the date picker,
 * time-slot menu and buttons. Submit validates the fields in a fixed order, copies them onto
 * view-model properties and calls submitOrder; the reply arrives through submitResultLiveData. On
 * success the returned id is kept in orderId and the form is swapped for the result panel, from
 * which the user can return home or open the reservation list.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.StoreAddressBean
import com.welvario.app.view.BottomMenuFragment
import app.ui.bespeak.BespeakViewModel
import app.util.NavigationHelper
import app.util.openWebPageThrottled
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.text.SimpleDateFormat
import java.util.Date

class BespeakFragment : BaseFragment<BespeakViewModel>() {

    /**
     * Read from the "goodsId" argument, where getInt gives 0 if the key is absent. Sent as prodId
     * on submit.
     */
    private var goodsId = 0

    /**
     * Set from the data of a successful submit result.
     */
    private var orderId = 0

    /**
     * Time in milliseconds of the last accepted time-menu opening, used by the 500 ms throttle in
     * showTimeMenu.
     */
    private var lastClickTime : Long = 0

    /**
     * The eight hourly labels offered in the time menu. The chosen label is copied verbatim into
     * bespeak_time and submitted as appointmentTimePart.
     */
    private var timeSlots = arrayListOf(
        "10点-11点",
        "11点-12点",
        "12点-13点",
        "13点-14点",
        "14点-15点",
        "15点-16点",
        "16点-17点",
        "17点-18点"
    )

    /**
     * Besides returning the layout, this sets the activity window to pan rather than resize when
     * the keyboard opens, so the focused field stays visible.
     */
    override fun layoutId(): Int {
        val window: Window = requireActivity().window
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return R.layout.fragment_bespeak
    }

    override fun initView(rootView: View) {

        //获取传入的值
        arguments?.let{
            //设置标题
            requireView().findViewById<TextView>(R.id.toolbar_title).text = "预约"

            goodsId = it.getInt("goodsId")
            //初始化钻戒基础信息
            Glide.with(this).load(it.getString("goodsImg","")).error(R.mipmap.diamond).into(requireView().findViewById<ImageView>(R.id.bespeak_diamond_icon))
            requireView().findViewById<TextView>(R.id.bespeak_diamond_gia).text = it.getString("goodsGIA","")
            requireView().findViewById<TextView>(R.id.bespeak_diamond_attr).text = it.getString("goodsName","")
            // A missing price yields just "¥".
            requireView().findViewById<TextView>(R.id.bespeak_diamond_price).text = "¥" + it.getString("goodsPrice","")
        }

        //初始化UI
        (requireView().findViewById<EditText>(R.id.bespeak_name)).setHintTextColor(resources.getColor(R.color.cl_dcdee5))
        (requireView().findViewById<EditText>(R.id.bespeak_tel)).setHintTextColor(resources.getColor(R.color.cl_dcdee5))

        //监听到店地址是否获取成功
        mViewModel.storeAddressLiveData.observe(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<StoreAddressBean>>> {
            override fun onChanged(it: BaseResultData<ArrayList<StoreAddressBean>>) {
                if (it.code == "00000") {
                    // Only the first store address is displayed. Null or empty data leaves the
                    // address view unchanged without a toast.
                    if (!it.data.isNullOrEmpty()) {
                        //到店地址
                        requireView().findViewById<TextView>(R.id.bespeak_address_name).text = it.data!![0].storeAddress
                    }
                }else {
                    showToast(it.msg)
                }
            }
        })

        //根据预约商品结果
        mViewModel.submitResultLiveData.observe(viewLifecycleOwner, object : Observer<BaseResultData<Int>?> {
            override fun onChanged(it: BaseResultData<Int>?) {
                // A null emission, or null data on a "00000" code, throws at the !! dereferences.
                if (it!!.code == "00000") {
                    this@BespeakFragment.orderId = it!!.data!!
                    //隐藏数据
                    requireView().findViewById<ScrollView>(R.id.sv_bespeak).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.commit_bespeak).visibility = View.GONE
                    //展示结果页面
                    requireView().findViewById<LinearLayout>(R.id.ll_bespeak_result).visibility = View.VISIBLE
                    requireView().findViewById<Toolbar>(R.id.toolbar)
                    requireView().findViewById<TextView>(R.id.toolbar_title).text = "约看订单"
                }else {
                    showToast(it.msg)
                }
            }
        })

        requireView().findViewById<TextView>(R.id.bespeak_day).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val pvTime =
                    TimePickerBuilder(context, object : OnTimeSelectListener {
                        override fun onTimeSelect(date: Date?, v: View?) { //选中事件回调
                            requireView().findViewById<TextView>(R.id.bespeak_day).setTextColor(resources.getColor(R.color.cl_33))
                            // Uses the same yyyy-MM-dd pattern that the submit handler parses
                            // back.
                            requireView().findViewById<TextView>(R.id.bespeak_day).text = SimpleDateFormat("yyyy-MM-dd").format(date)
                        }
                    })
                        .build()
                pvTime.show()
            }
        })

        requireView().findViewById<TextView>(R.id.bespeak_time).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showTimeMenu(timeSlots)
            }
        })

        requireView().findViewById<TextView>(R.id.commit_bespeak).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //获取预约门店地址
                val storeAddress = requireView().findViewById<TextView>(R.id.bespeak_address_name).text.toString()
                //获取预约日期
                val appointmentDate = requireView().findViewById<TextView>(R.id.bespeak_day).text.toString()
                //获取预约时段
                val appointmentTimePart = requireView().findViewById<TextView>(R.id.bespeak_time).text.toString()
                //预约人
                val userName = requireView().findViewById<EditText>(R.id.bespeak_name).text.toString()
                //联系方式
                val phone = requireView().findViewById<EditText>(R.id.bespeak_tel).text.toString()
                //用户留言
                val userContent = requireView().findViewById<EditText>(R.id.bespeak_remark).text.toString()

                // 创建日期格式化器
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")

                // Formatting and reparsing drops the time of day, so the comparison is by date
                // only. A pick of today compares as 0 and is rejected, and only tomorrow or later
                // passes.
                val nowTime = dateFormat.format(System.currentTimeMillis())

                // The checks run in this order and stop at the first failure. Matching the literal
                // prompt text means no date has been picked yet.
                if (appointmentDate == "选择预约日期") {
                    showToast("请先选择预约日期")
                }else if (dateFormat.parse(appointmentDate).compareTo(dateFormat.parse(nowTime)) <=0) {
                    showToast("预约日期不能早于明天")
                }else if (appointmentTimePart == "选择预约时段") {
                    showToast("请先选择预约时段")
                }else if (userName == "") {
                    showToast("请先填写预约人")
                }else if (phone == "") {
                    showToast("请先填写联系方式")
                }else {
                    //设置View Model 的参数
                    mViewModel.prodId = goodsId
                    //预约门店
                    mViewModel.storeAddress = storeAddress
                    //预约日期
                    mViewModel.appointmentDate = appointmentDate
                    //预约时段
                    mViewModel.appointmentTimePart = appointmentTimePart
                    //预约人
                    mViewModel.userName = userName
                    //联系方式
                    mViewModel.phone = phone
                    //留言
                    mViewModel.userContent = userContent

                    //提交预约数据
                    mViewModel.submitOrder()
                }
            }
        })

        //继续预约按钮点击事件
        requireView().findViewById<TextView>(R.id.continue_bespeak).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //跳转回首页
                NavigationHelper.navController(this@BespeakFragment).popBackStack(R.id.MainFragment, false)
            }
        })

        //查看预约单按钮点击事件
        requireView().findViewById<TextView>(R.id.look_bespeak).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openWebPageThrottled(requireContext(),"我的预约","#/reservation/list")
            }
        })
    }

    private fun showTimeMenu(list: ArrayList<String>) {
        //防止快速重复点击
        val now = System.currentTimeMillis()
        // Taps within 500 ms of the last accepted one are ignored. For example, at 1000 ms a tap
        // is accepted, at 1300 it is ignored (1300 < 1500), and at 1600 it is accepted.
        if (now < lastClickTime + 500) {
            return
        }
        lastClickTime = now

        // A new menu is built on each accepted tap. Picking an item sets its text and the cl_33
        // colour on bespeak_time.
        BottomMenuFragment(activity).setMenuItems(list)
            .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                override fun onMenuItemClick(text: TextView?, position: Int) {
                    //设置字体颜色
                    requireView().findViewById<TextView>(R.id.bespeak_time).setTextColor(resources.getColor(R.color.cl_33))
                    // A null TextView from the listener would throw here.
                    requireView().findViewById<TextView>(R.id.bespeak_time).text = text!!.text.toString()
                }
            })
            .showMenu()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
