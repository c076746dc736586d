/*
 * Shows a bottom sheet that collects a star rating and a written description, and passes both to
 * the host context. The host becomes the listener when the fragment attaches. The submit button is
 * wired once the view exists, and each tap reads both inputs fresh from the view.
 */
package cloud.landator.infinity.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRatingBar

import cloud.landator.infinity.R
import cloud.landator.infinity.listeners.RateBusiness

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

class FragmentRateBusiness : BottomSheetDialogFragment() {
    private var listener: RateBusiness? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so it is already in place when the dialog is built.
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_Demo_BottomSheetDialog);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rating, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.submit).setOnClickListener {
            validate()
        }
    }

    /**
     * Only a zero-length description is rejected, so a single space still goes through with
     * whatever rating the bar currently shows.
     */
    private fun validate(){
        val desc = requireView().findViewById<TextInputEditText>(R.id.description_input).text.toString()
        val rating = requireView().findViewById<AppCompatRatingBar>(R.id.rating_input).rating
        if(desc.isEmpty()){
            context?.let {
                Toast.makeText(it, "Write something", Toast.LENGTH_LONG).show()
            }
        }else{
            // The rating is delivered before dismiss, while the fragment is still attached.
            listener?.onSubmitRating(rating,desc)
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as RateBusiness
    }
}
