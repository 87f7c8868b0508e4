/*
 * Shows one image asset, whose name comes from saved state or else the "file" extra. onCreate
 * decodes the asset into a Drawable and sizes the ImageView to the display. It also wires an error
 * button that opens a report dialog named after the file. The name is saved in
 * onSaveInstanceState, so a recreated screen reopens the same asset.
 */
package pdd.app.y2016.activity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import pdd.app.y2016.R;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.RateDialogs;

public class act_imgview extends Activity {

    String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent extra; if neither has a name, fileName stays null.
        if (savedInstanceState != null ) fileName = savedInstanceState.getString("file");
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fileName = extras.getString("file");
            }
        }

        setContentView(R.layout.act_imgview);

        ImageView iv = (ImageView) findViewById(R.id.imageView);
        TextView error_btn = (TextView) findViewById(R.id.btn_error);

        error_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_10sp));
        error_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialogs dialogs = new RateDialogs();
                // Removes "pdd/" and ".jpg" wherever they appear, so "pdd/3_12.jpg" becomes
                // "3_12".
                String s = fileName.replace("pdd/","").replace(".jpg","");
                dialogs.showReportDialog(act_imgview.this, s);
            }
        });

        final AssetManager assets = getAssets();

        try {

            // If the asset cannot be opened, the IOException is printed, the view gets no image,
            // and the error button still works.
            InputStream inputStream = assets.open(fileName);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            // Closed right after decoding, because createFromStream has already read the whole
            // image.
            inputStream.close();

            iv.setImageDrawable(drawable);

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // Display.getWidth and getHeight give pixel sizes. The params are set in onCreate, so
            // the first layout pass uses them.
            iv.getLayoutParams().width = width;
            iv.getLayoutParams().height = height;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("file", fileName);
        super.onSaveInstanceState(savedInstanceState);
    }

}
