/*
 * Lets the user add a delivery address or edit an existing one. The "type" argument "1" means edit
 * mode, where the form is filled from an AddressBean. Province, city and district are picked in
 * three linked bottom-sheet pickers. Area lists arrive asynchronously through areaListLiveData,
 * and the level of the first item decides which cached list gets filled. In edit mode the stored
 * province and city ids make that observer request each lower level in turn. Saving turns the
 * chosen names back into ids, hands everything to AddressViewModel, and closes the screen once
 * saveResultLiveData reports "00000".
 */
package com.welvario.app.ui.fragment.mine

import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import account.AddressViewModel
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.AddressBean
import com.welvario.app.bean.AreaBean
import com.welvario.app.view.BottomMenuFragment

class EditAddressFragment : BaseFragment<AddressViewModel>() {

    private lateinit var provinceView : TextView
    private lateinit var cityView : TextView
    private lateinit var areaView : TextView
    private var title : String = ""
    /**
     * Ids from the edited address. A non-zero value makes the observer load the next level
     * automatically instead of opening a picker; 0 means nothing is preselected.
     */
    private var provinceId : Long = 0
    private var cityId : Long = 0
    private var areaId : Long = 0
    /**
     * Time the last picker was opened, used to ignore repeat opens within 500 ms.
     */
    private var lastClickTime : Long = 0L
    /**
     * Each bean list has a names list beside it, filled in the same order, so a picker position
     * lines up with a bean index.
     */
    private var provinces = arrayListOf<AreaBean>()
    private var provinceNames = arrayListOf<String>()
    private var cities = arrayListOf<AreaBean>()
    private var cityNames = arrayListOf<String>()
    private var areas = arrayListOf<AreaBean>()
    private var areaNames = arrayListOf<String>()

    override fun initView(rootView: View) {
        provinceView = rootView.findViewById<TextView>(R.id.tv_address_province)
        cityView = rootView.findViewById<TextView>(R.id.tv_address_city)
        areaView = rootView.findViewById<TextView>(R.id.tv_address_area)
        // The non-null assertion throws if the fragment has no arguments. Any "type" other than
        // "1", including a missing one, is treated as adding a new address.
        if(arguments!!.getString("type") == "1"){
            title = "编辑地址"
            var data = arguments!!.getParcelable<AddressBean>("AddressBean")
            if(data != null){
                requireView().findViewById<EditText>(R.id.et_address_userName).setText(data.receiverName)
                requireView().findViewById<EditText>(R.id.et_address_phone).setText(data.phoneNum)
                provinceView.setText(data.provinceName)
                cityView.setText(data.cityName)
                areaView.setText(data.areaName)
                requireView().findViewById<EditText>(R.id.et_address_detail).setText(data.addrDetail)
                provinceId = data.provinceId
                cityId = data.cityId
                areaId = data.areaId
                // The address id is set on the view model only in edit mode.
                mViewModel.addressId = data.id
                //预加载地区列表
                mViewModel.loadAreas()
            }
        }else{
            title = "新增地址"
        }
        //初始化Header
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = title

        provinceView.setOnClickListener{
            chooseProvince()
        }
        cityView.setOnClickListener {
            chooseCity()
        }
        areaView.setOnClickListener {
            chooseArea()
        }

        requireView().findViewById<TextView>(R.id.tv_address_save).setOnClickListener {
            saveAddress()
        }

        // For example, when editing with provinceId 11 and cityId 1101: the level-1 response
        // caches provinces and requests the children of 11. The level-2 response caches cities and
        // requests the children of 1101. The level-3 response caches districts and shows no
        // picker, because areaId is non-zero. For a new address, each level opens its picker
        // instead. An empty list matches no branch and is ignored.
        mViewModel.areaListLiveData.observe(this, androidx.lifecycle.Observer {
            // "00000" is treated as success; any other code shows the server message.
            if(it.code == "00000"){
                var list = it.data!!
                // The level is read from the first item only, so every item in a response is taken
                // to be at the same level.
                if(list.size > 0 && list[0].level == 1){
                    provinces = list
                    for(item in provinces){
                        provinceNames.add(item.areaName)
                    }
                    if(provinceId != 0L){
                        mViewModel.targetId = provinceId
                        mViewModel.loadAreas()
                    }else{
                        showPickerMenu(1,provinceNames)
                    }
                }else if(list.size > 0 && list[0].level == 2){
                    cities = list
                    for(item in cities){
                        cityNames.add(item.areaName)
                    }
                    if(cityId != 0L){
                        mViewModel.targetId = cityId
                        mViewModel.loadAreas()
                    }else{
                        showPickerMenu(2,cityNames)
                    }
                }else if(list.size > 0 && list[0].level == 3){
                    areas = list
                    for(item in areas){
                        areaNames.add(item.areaName)
                    }
                    // In edit mode a known district suppresses the picker, so the preload finishes
                    // without opening a menu.
                    if(areaId == 0L){
                        showPickerMenu(3,areaNames)
                    }
                }

            }else{
                showToast(it.msg)
            }
        })

        mViewModel.saveResultLiveData.observe(this, androidx.lifecycle.Observer {
            if(it.code == "00000"){
                showToast("保存成功")
                // After a successful save the screen is left through the activity's back handling.
                requireActivity().onBackPressed()
            }else{
                showToast(it.msg)
            }
        })

    }

    override fun layoutId(): Int {
        // Called for the layout id, this also sets the window to pan rather than resize when the
        // keyboard opens.
        val window: Window = requireActivity().window
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return R.layout.fragment_address_edit
    }

    private fun chooseProvince(){
        // With no provinces cached, the top level is requested with targetId 0. The picker then
        // opens from the observer once the response arrives, not here.
        if(provinces.size <= 0){
            mViewModel.targetId = 0L
            mViewModel.loadAreas()
        }else{
            showPickerMenu(1,provinceNames)
        }
    }

    private fun chooseCity(){
        // A city can only be chosen after a province.
        if(provinceView.text == "") {
            showToast("请先选择省");
            return;
        }
        if (cities.size <= 0) {
            // The province id is found by matching the displayed name. If no name matches, nothing
            // is requested and the user gets no feedback; every matching entry triggers its own
            // load.
            for(item in provinces){
                if(item.areaName == provinceView.text.toString()){
                    mViewModel.targetId = item.areaId
                    mViewModel.loadAreas()
                }
            }
            return
        }else{
            showPickerMenu(2,cityNames)
        }
    }

    private fun chooseArea(){
        // A district can only be chosen after a city.
        if (cityView.text == "") {
            showToast("请先选择市");
            return
        }
        if (areas.size <= 0) {
            // The city id is found by name in the same way as the province id, and the district
            // picker opens later from the observer.
            for(item in cities){
                if(item.areaName == cityView.text.toString()){
                    mViewModel.targetId = item.areaId
                    mViewModel.loadAreas()
                }
            }
            return
        }else{
            showPickerMenu(3,areaNames)
        }
    }

    //保存到服务器
    private fun saveAddress(){
        var receiverName = requireView().findViewById<EditText>(R.id.et_address_userName).text.toString();
        var phoneNum = requireView().findViewById<EditText>(R.id.et_address_phone).text.toString();
        var provinceName = provinceView.text.toString();
        var cityName = cityView.text.toString();
        var areaName = areaView.text.toString();
        var addrDetail = requireView().findViewById<EditText>(R.id.et_address_detail).text.toString();
        if (receiverName == "") {
            showToast("请先填写姓名");
            return;
        }
        if (phoneNum == "") {
            showToast("请先填写手机号");
            return;
        }
        // Only the district is checked for the region, since it is the last of the three fields to
        // be filled.
        if (areaName == "") {
            showToast("请先选择省市区");
            return;
        }
        if (addrDetail == "") {
            showToast("请先填写详细地址");
            return;
        }
        // Ids are found by matching names against the cached lists. A level whose list is empty,
        // or has no matching name, leaves the view model's id unchanged.
        for(item in provinces){
            if(item.areaName == provinceName)
                mViewModel.provinceId = item.areaId
        }
        for(item in cities){
            if(item.areaName == cityName)
                mViewModel.cityId = item.areaId
        }
        for(item in areas){
            if(item.areaName == areaName)
                mViewModel.areaId = item.areaId
        }
        mViewModel.receiverName = receiverName
        mViewModel.phoneNum = phoneNum
        mViewModel.provinceName = provinceName
        mViewModel.cityName = cityName
        mViewModel.areaName = areaName
        mViewModel.addrDetail = addrDetail
        mViewModel.saveAddress()
    }

    /**
     * type picks the level: 1 province, 2 city, anything else district.
     */
    private fun showPickerMenu(type :Int, list : ArrayList<String>) {
        val c = System.currentTimeMillis()
        // Drops calls within 500 ms of the last shown picker, so a double tap or a click racing an
        // observer callback opens only one menu.
        if (c - lastClickTime < 500) return
        lastClickTime = c
        BottomMenuFragment(activity)
            .setMenuItems(list)
            .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener { override fun onMenuItemClick(item: TextView?, position: Int) {
                when(type){
                    1 -> {
                        // Choosing a province resets the city and district text, their ids and
                        // their cached lists. The next city or district tap then fetches children
                        // of the new province.
                        provinceView.setText(item!!.text.toString());
                        cityId = 0L
                        areaId = 0L
                        cityView.setText("");
                        areaView.setText("");
                        if (cities.size > 0) {
                            cities.clear()
                            cityNames.clear()
                        }
                        if (areas.size > 0) {
                            areas.clear()
                            areaNames.clear()
                        }

                    }
                    2 -> {
                        // Choosing a city clears the cached districts. The district text is
                        // cleared only when a district list was cached.
                        cityView.setText(item!!.text.toString());
                        areaId = 0L
                        if (areas.size > 0) {
                            areas.clear()
                            areaNames.clear()
                            areaView.setText("")
                        }
                    }
                    else ->{//3
                        // Choosing a district only sets its text; the id is resolved by name when
                        // saving.
                        areaView.setText(item!!.text.toString())
                    }
                }

            } })
            .showMenu()
    }

    /**
     * Only calls the superclass; the fragment releases nothing of its own here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
