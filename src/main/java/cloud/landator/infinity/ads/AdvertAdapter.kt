/*
 * Supplies a ViewPager with one page per Facility. Each page shows the facility's photo, loaded
 * through Picasso with placeholder and error images, and reports taps on it to the hosting context
 * through AdvertClicked. The inflated page view itself serves as the page key that instantiateItem
 * returns and that destroyItem and isViewFromObject work with.
 */
package cloud.landator.infinity.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import cloud.landator.infinity.R
import cloud.landator.infinity.listeners.AdvertClicked
import cloud.landator.infinity.models.Facility
import com.squareup.picasso.Picasso

class AdvertAdapter(context: Context, adverts: List<Facility>) : PagerAdapter() {

    private val ctx: Context = context
    private val items: List<Facility> = adverts
    /**
     * The context must implement AdvertClicked, or this cast throws ClassCastException when the
     * adapter is built.
     */
    private var advertClicked = ctx as AdvertClicked

    @SuppressLint("CheckResult")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_adverts, container, false)
        val advertImage = view.findViewById<AppCompatImageView>(R.id.advert_image)
        val current = items[position]

        Picasso.get().load(current.photo_url)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.error).into(advertImage)

        advertImage.setOnClickListener {
            // The captured facility is the one for this page's position, so each page reports its
            // own item.
            advertClicked.onAdvertClicked(current)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return items.size
    }

}
