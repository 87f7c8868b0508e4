/*
 * Settings screen backed by the default shared preferences. It has a night-mode switch, a
 * font-size seek bar, a second switch that only shows a toast, and a tap target that clears stored
 * answer statistics after a confirmation dialog. onCreate reads "night_mode" and "font_size",
 * wires the inflated controls to this activity's listeners, and maps the stored scale onto seek
 * bar steps. Each bar movement calls applyFontSize, which writes the scale straight back, so the
 * preference changes while the user drags rather than when the screen closes.
 */
package pdd.app.y2016.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import pdd.app.y2016.R;
import pdd.app.y2016.support.QuestionDatabase;

public class act_cfg extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The percent range and step work together: the bar covers zoomBase to zoomMax in zoomStep
     * increments, which gives (200 - 50) / 5 = 30 steps.
     */
    int zoomBase = 50;
    int zoomMax = 200;
    int zoomStep = 5;

    SeekBar zoomBar;
    TextView zoomText;
    SharedPreferences prefs;
    /**
     * Read once in onCreate; the switch handler stores the negation of this value, not the
     * switch's isChecked.
     */
    Boolean nightMode;
    Float fontSize;

    private QuestionDatabase statsStore;

    /**
     * Turns the bar step into a percent and saves it as a scale factor. For example, progress 10
     * gives 50 + 10 * 5 = 100; it is shown as "100.0%" because the value is a float, and it is
     * saved as 1.0f.
     */
    private void applyFontSize() {
        float newFontSize = zoomBase + zoomBar.getProgress() * zoomStep;
        zoomText.setText("Размер шрифта: " + newFontSize + "%");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("font_size", newFontSize / 100.0f);
        editor.apply();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch1:
                SharedPreferences.Editor editor = prefs.edit();
                // The toggle is based on the value loaded in onCreate, so it matches the switch
                // only because the screen is restarted right after the write.
                editor.putBoolean("night_mode", !nightMode);
                editor.apply();

                //so restart app to apply changes
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                // With FLAG_ACTIVITY_CLEAR_TOP, activities stacked above an existing instance of
                // the launch activity are closed when it is started again.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                // Sets this window's brightness to 0F right after starting the restart intent.
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = 0F;
                getWindow().setAttributes(layout);
                break;
            case R.id.switch2:
                Toast.makeText(this, "Опция не доступна на данный момент!", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the positive button touches the database. The handler does not check the view id,
        // so any view registered here clears the statistics; onCreate registers only
        // clear_history.
        new AlertDialog.Builder(this)
                .setMessage("Вы уверены?")
                .setPositiveButton("Да",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        statsStore.clearAnswers();
                        Toast.makeText(getApplicationContext(), "Статистика ответов очищена!", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Нет",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdd);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        // The two literals are equal, so the title always gets the first text.
        txt_title.setText("paid_ab".equals("paid_ab") || "paid_ab".equals("free_ab") ? "ПДД\nABM A1 B1" : "ПДД\nCD C1 D1");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        statsStore = QuestionDatabase.getInstance(this);

        LinearLayout parentView = (LinearLayout) findViewById(R.id.buttons_layout);
        // Because a root is passed, btns_cfg is attached to parentView and parentView itself is
        // returned, so the switches are found inside it.
        LinearLayout btnView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.btns_cfg, parentView);

        nightMode = prefs.getBoolean("night_mode", false);
        // A scale factor where 1.0f, the default, means 100 percent.
        fontSize = prefs.getFloat("font_size", 1.0f);

        SwitchCompat sw_night = (SwitchCompat) btnView.findViewById(R.id.switch1);
        // setChecked runs before the listener is attached, so restoring the saved value does not
        // trigger a write and a restart.
        sw_night.setChecked(nightMode);
        sw_night.setOnCheckedChangeListener(this);

        SwitchCompat sw_sound = (SwitchCompat) btnView.findViewById(R.id.switch2);
        sw_sound.setOnCheckedChangeListener(this);

        TextView cleanHistory = (TextView) btnView.findViewById(R.id.clear_history);
        cleanHistory.setOnClickListener(this);

        zoomText = (TextView) findViewById(R.id.zoomTxt);
        zoomBar = (SeekBar) findViewById(R.id.zoomBar);
        zoomBar.setMax((zoomMax - zoomBase) / zoomStep);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyFontSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Inverse of applyFontSize. For example, 1.0f gives (100 - 50) / 5 = 10.
        zoomBar.setProgress((int) (fontSize * 100 - zoomBase) / zoomStep);
        // setProgress calls onProgressChanged only when the value changes. For a stored 0.5f (step
        // 0), the label would otherwise stay unset, so the call here is needed.
        applyFontSize();
    }
}
