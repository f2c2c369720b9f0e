/*
 * Builds the camera hub from two copies of one card layout: one for the mascot camera and one for
 * the QR reader. Each copy gets its own image and button. Each button logs a click through
 * AppLogger with this fragment's function, screen and data-type IDs plus an action code for that
 * button, then starts the matching activity. The QR card also overrides its label, title and
 * button text, while the mascot card keeps the layout's defaults.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.camera.MascotActivity
import jp.co.ralsato.j2g.okinawa2go.ui.camera.QRActivity

class CameraHubFragment : BaseTopFragment()  {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_camera, container, false)

        //パーツマスコット
        val cameraCharBase: View = view.findViewById(R.id.camera_char_base)
        // Both cards share the same child ids, so each lookup goes through its card's base view to
        // reach the right copy.
        val mainImageView: ImageView = cameraCharBase.findViewById(R.id.main_image_view)
        mainImageView.setImageResource(R.drawable.camera_main_jp)

        val executionButton: Button = cameraCharBase.findViewById(R.id.execution_button)
        executionButton.setOnClickListener {
            val logger = AppLogger.getInstance(requireActivity())
            // The action code, 1401 here and 1404 for the QR button, tells the two taps apart in
            // the log. The screen ID is passed both as the current screen and as the target
            // screen.
            logger.log(this.getFunctionID(), this.getScreenID(), 1401, 1, this.getDataType(), this.getScreenID(), null, null)
            startActivity(Intent(activity, MascotActivity::class.java))
        }


        //QRコード
        val cameraQRBase: View = view.findViewById(R.id.camera_qr_base)
        val mainImageView2: ImageView = cameraQRBase.findViewById(R.id.main_image_view)
        mainImageView2.setImageResource(R.drawable.kazasu_saitama_qr)

        val textBack2: ImageView = cameraQRBase.findViewById(R.id.text_base)
        textBack2.setImageResource(R.drawable.camera_qr_button_base)

        val labelText2: TextView = cameraQRBase.findViewById(R.id.base_label)
        labelText2.text = resources.getString(R.string.ar_label2_1)

        val titleText2: TextView = cameraQRBase.findViewById(R.id.base_title)
        titleText2.text = resources.getString(R.string.ar_label2)

        val executionButton2: Button = cameraQRBase.findViewById(R.id.execution_button)
        executionButton2.setText(R.string.start_qr_code_reader) // テキスト
        executionButton2.setOnClickListener {
            val logger1 = AppLogger.getInstance(requireActivity())
            logger1.log(this.getFunctionID(), this.getScreenID(), 1404, 1, this.getDataType(), this.getScreenID(), null, null)
            startActivity(Intent(activity, QRActivity::class.java))
        }

        return view
    }

    /**
     * get FunctionID
     * @return FunctionID
     */
    override fun getFunctionID(): Int {
        // These fixed IDs feed the click logging above and replace BaseTopFragment's -1 defaults.
        return 106
    }

    /**
     * get DataType
     * @return DataType
     */
    override fun getDataType(): Int {
        return 106
    }

    /**
     * get ScreenID
     * @return ScreenID
     */
    override fun getScreenID(): Int {
        return 1501
    }
}
