/*
 * Shows the dashboard as a two-page pager filled from one search request, and remembers the last
 * selected page in shared preferences. onCreate starts the request on the view model and then
 * observes its result. On success, the parsed data goes into the pages' arguments and the pager
 * reopens at the saved page. On failure, the message is shown in an alert. Each page selection
 * writes its index back to the key that onCreate reads.
 */
package tr.gov.evnovia.ui.dashboard

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.viewpager.widget.ViewPager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import me.relex.circleindicator.CircleIndicator
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.dashboard.DashboardSearch
import tr.gov.evnovia.util.AppData

@AndroidEntryPoint
class DashboardActivity : Hilt_DashboardActivity() {
    private val viewModel: DashboardViewModel by viewModels()

    @Inject
    lateinit var editor: SharedPreferences.Editor

    @Inject
    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        initViewModel(viewModel)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel.dashboardSearch()
        // This is read once, so a page picked later in this activity's life does not change where
        // a rebuilt adapter starts.
        val lastPosition = preferences.getInt("shared.viewpager.position", 0)

        viewModel.result.observe(this) {
            // The result pair holds either true with a DashboardSearch or false with an error
            // text; both casts depend on that pairing.
            if (it.first as Boolean) {
                val result = it.second as DashboardSearch
                val mBundle = Bundle()
                mBundle.putParcelable("result", result)
                AppData.previewDocumentCounts = result.previewDocumentCounts
                val adapter = ViewPagerAdapter(lastPosition, supportFragmentManager, mBundle)
                findViewById<ViewPager>(R.id.viewPager).adapter = adapter
                findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewPager))
                findViewById<ViewPager>(R.id.viewPager).currentItem = lastPosition
            } else {
                showAlert(it.second as String)
            }
        }
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // commit writes synchronously, so the index is stored before the call returns.
                editor.putInt("shared.viewpager.position", position)
                editor.commit()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
