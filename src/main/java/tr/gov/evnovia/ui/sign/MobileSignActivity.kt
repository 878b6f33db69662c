package tr.gov.evnovia.ui.sign

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.android.synthetic.main.activity_mobile_sign.*

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.gsm.Gsm
import tr.gov.evnovia.api.response.gsm.GsmResult
import tr.gov.evnovia.api.response.gsm.Operator
import tr.gov.evnovia.api.response.sign.PrepareMobileSignResponse
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus

@AndroidEntryPoint
class MobileSignActivity : Hilt_MobileSignActivity() {

    private val viewModel: MobileSignViewModel by viewModels()

    private lateinit var resourceName: String
    private  var evrakKey: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_sign)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Mobil İmzalama"

        initViewModel(viewModel)

        //get gsm numbers request with encrypted data
        viewModel.getGsmNumbers()

        //RecyclerView's LayoutManager define as Linear Layout
        recyclerGsm.layoutManager = LinearLayoutManager(this)

        // Throws if the caller did not pass "ResourceName".
        resourceName = intent.getStringExtra("ResourceName")!!
        // Falls back to 0 when no key is passed.
        evrakKey = intent.getIntExtra("evrakKey", 0)

        //get result from baseViewModel. Result have two response object, GsmResult and PrepareMobileSignResponse
        viewModel.result.observe(this) {
            // first is the success flag. On success, second is a GsmResult or a
            // PrepareMobileSignResponse. On failure, second is the error message String.
            if(it.first){

                if(it.second is GsmResult){
                    initRecyclerView(it.second as GsmResult)
                }else if(it.second is PrepareMobileSignResponse){
                    handleParaphAndSendWithMobileSignerResult(it.second as PrepareMobileSignResponse)
                }

            }
            else{
                showAlert(it.second as String)
            }
        }

        //mobile sign send request
        buttonMobilImza.setOnClickListener {

            // A blank or whitespace-only number sends no request, nor does a spinner with no
            // operator yet (the number list has not arrived or failed).
            if(edtPhoneNumber.text.toString().trim().isNotEmpty() ){
                //prepare mobile sign param
                (spinner.selectedItem as? Operator)?.let { viewModel.prepareMobileSign(resourceName, evrakKey,  edtPhoneNumber.text.toString().trim(), it) }

            }

        }
    }

    //mobil sign request response is PrepareMobileSignResponse object. And this response have Imzalanacak Veriler
    private fun handleParaphAndSendWithMobileSignerResult(result: PrepareMobileSignResponse) {

        //if imzalanacak verieler is not empty, go to MsFingerPrintActivity to sign documents
        if(!result.imzalanacakVeriList.isNullOrEmpty()) {
            val intent = Intent(this, MsFingerPrintActivity::class.java)
            intent.putExtra("result", result)
            intent.putExtra("ResourceName", resourceName)

            // Request code 2323 is matched in onActivityResult.
            startActivityForResult(intent, 2323)
        }else{
            //alert that the server sent no data to sign
            showAlert("Sunucu tarafında imzalama verileri bulunamadı.")
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //if signing was success share status via rxjava. And finish the activity
        if(requestCode == 2323 && resultCode == RESULT_OK){

            finish()
            // Event(true) tells subscribers that signing finished successfully.
            RxBus.publish(Event(true))

        }

    }

    private fun initRecyclerView(response: GsmResult) {

        // With a null or empty list the phone field stays empty and the list stays visible.
        if (!response.gsmList.isNullOrEmpty()) {

            //use this for hide recycler view if their is only one gsm number
            if (response.gsmList.size == 1) {
                // With a single number, that number is already in the field, so the list is
                // hidden. INVISIBLE still keeps its layout space.
                recyclerGsm.visibility = View.INVISIBLE
            }

            //set default gsm number to edt field
            edtPhoneNumber.setText(response.gsmList[0].mobile)
        }

        //get operator list and set adapter to spinner
        spinner.adapter = OperatorAdapter(applicationContext, response.operatorList)

        //set first gsm number's operator to spinner
        if (!response.gsmList.isNullOrEmpty()) {
            // Matches by operatorCode. The spinner index is the operator's position in
            // operatorList, the same list the spinner adapter was built from. An operator that is
            // not in the list leaves the spinner's selection as it is.
            val operator = response.operatorList.find { it.operatorCode == response.gsmList[0].operatorCode }
            operator?.let { spinner.setSelection(response.operatorList.indexOf(it)) }
        }


        //gsm number recycler view with custom click method. When application user clicked recycler view item( gsm number )
        //set list positon clicked itme's number and operator
        val adapter = GsmAdapter( response.gsmList.toMutableList(), object : GsmAdapter.OnClickListener {

            override fun onItemClick(item:  Gsm) {
                super.onItemClick(item)

                //edt field set gsm number
                edtPhoneNumber.setText(item.mobile)

                //update spinner operator set new gsm numbers operator
                val operator = response.operatorList.find { it.operatorCode == item.operatorCode }
                operator?.let { spinner.setSelection(response.operatorList.indexOf(it)) }
            }
        })

        //set adapter to recycler view
        recyclerGsm.adapter = adapter

    }

    /**
     * The Up arrow closes this screen directly instead of navigating to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else {
        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        super.onOptionsItemSelected(item)
    }
}
