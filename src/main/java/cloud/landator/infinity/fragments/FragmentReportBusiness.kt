/*
 * Shows a bottom sheet that asks for a written reason and passes it to the host context, which
 * becomes the listener on attach. Each submit tap reads the text again. An empty entry shows a
 * toast and leaves the sheet open; any other entry is reported and the sheet closes.
 */
package cloud.landator.infinity.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import cloud.landator.infinity.R
import cloud.landator.infinity.listeners.ReportBusiness

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

class FragmentReportBusiness : BottomSheetDialogFragment() {
    private var listener: ReportBusiness? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_Demo_BottomSheetDialog);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_report_business, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.submit).setOnClickListener {
            validate()
        }
    }

    private fun validate(){
        val desc = requireView().findViewById<TextInputEditText>(R.id.description_input).text.toString()
        if(desc.isEmpty()){
            context?.let {
                Toast.makeText(it, "Write something", Toast.LENGTH_LONG).show()
            }
        }else{
            // The listener is called before dismiss, so the reason is delivered while the fragment
            // is still attached.
            listener?.onSubmitReason(desc)
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement ReportBusiness, because this hard cast throws otherwise.
        listener = context as ReportBusiness
    }
}
