/*
 * Shows rating, feedback and notice dialogs and sends the user to the app's store page or an email
 * chooser. Preference flags limit the exam-pass dialog to one showing. They also hold back the
 * support dialog until checkRateDialog has been called more than three times and a day has passed
 * since the first call. openMarketPage is the store path shared by the positive buttons. prefs and
 * prefsEditor are static but reassigned on every use, so they carry no state between calls.
 */
package pdd.app.y2016.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import pdd.app.y2016.R;

public class RateDialogs {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Called only from checkRateDialog. Cancel just closes the dialog.
     */
    private void showSupportDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Поддержать разработчика")
                .setPositiveButton("Оставить отзыв", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketPage(activity);
                    }
                })
                .setNegativeButton("Отмена", null)
                .setMessage("Ваш отзыв много значит для нас. Поддержите разработку, оставьте положительный отзыв 5★ на странице приложения.")
                .create().show();
    }

    private static void openMarketPage(Activity activity) {
        final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same page opens as an http URL instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }

    }

    /*
    * Поздравляем с успешной сдачей!
    * */
    public void showRateExamDialog(final Activity activity) {

        // The flag is saved before the dialog is shown, so it appears at most once, even if it is
        // dismissed without a choice.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showed = prefs.getBoolean("rate_exam_showed", false);
        if (!showed) {

            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("rate_exam_showed", true);
            prefsEditor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rate_exam_pass_title)
                    .setPositiveButton(R.string.rate_exam_pass_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMarketPage(activity);
                        }
                    })
                    .setNegativeButton(R.string.rate_exam_pass_cancel, null)
                    .setMessage(R.string.rate_exam_pass_text)
                    .create()
                    .show();
        }

    }

    /*
    * Сообщить об ошибке
    * */
    public void showReportDialog(final Activity activity, final String topic) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_app_title_03)
                .setPositiveButton(R.string.rate_app_ok_03, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The subject combines the caller's topic with the package name so reports
                        // can be told apart.
                        sendFeedbackEmail(activity,
                                "Отчет об ошибке в ПДД (" + topic + ") APP: " + activity.getPackageName(),
                                "Кратко опишите проблему.\n");
                    }
                })
                .setNegativeButton(R.string.rate_app_cancel_03, null)
                .setMessage(R.string.rate_app_text_03)
                .create()
                .show();


    }

    public void sendFeedbackEmail(Context context, String sub, String msg) {

        Intent intent;

        intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, sub);
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        try {
            // If no app matches, startActivity throws ActivityNotFoundException and a toast is
            // shown instead.
            context.startActivity(Intent.createChooser(intent, "Выберите почтовый клиент..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "У вас отсутствуют клиенты для отправки почты ;(. " +
                    "Если не сложно, отправьте с компьютера на feedback@mail.example.", Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * Оцените приложение в Google Play
    * */
    public void checkRateDialog(Activity activity) {

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        boolean showed = prefs.getBoolean("rate_showed", false);
        if (!showed) {

            // Times are whole seconds cast to int.
            int now = (int) (System.currentTimeMillis() / 1000);
            int iters = prefs.getInt("rate_iter", 0);
            int time = prefs.getInt("rate_time", now);

            // 3 iterations
            if (iters < 3) {
                // The first three calls only count. The first one also stores rate_time, so the
                // one-day wait is measured from that call.
                prefsEditor = prefs.edit();
                if (iters == 0) prefsEditor.putInt("rate_time", now);
                prefsEditor.putInt("rate_iter", ++iters);
                prefsEditor.apply();
            } else if ((now - time) > (60 * 60 * 24)) {
                // Conditions is okay, show dialog now
                prefsEditor = prefs.edit();
                // For example, with iters at 3 and a call 90000 s after the first, 90000 > 86400
                // (one day), so rate_showed is saved before the dialog appears and it never shows
                // again. Later calls inside the day do nothing.
                prefsEditor.putBoolean("rate_showed", true);
                prefsEditor.apply();
                showSupportDialog(activity);
            }

        }

    }

    /*
    * Подсказка для Топ 100
    * */
    public void showHardTopDialog(final Activity activity) {
        // Both buttons save rate_ok, and OK also opens the store page. Cancelling the dialog
        // without pressing a button calls neither listener, so rate_ok stays unset.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Топ самых сложных")
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketPage(activity);

                        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("rate_ok", true);
                        prefsEditor.apply();

                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("rate_ok", true);
                        prefsEditor.apply();
                    }
                })
                .setMessage("Мы подобрали для Вас самые сложные вопросы, оцените наши старания на 5★ в Google Play")
                .create().show();
    }

}
